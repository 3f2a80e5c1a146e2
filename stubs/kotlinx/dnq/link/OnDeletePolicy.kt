// Stand-in for Xodus-DNQ's link delete policies (kotlinx.dnq.link); the in-memory store records them only.
package kotlinx.dnq.link

enum class OnDeletePolicy { FAIL, CLEAR, CASCADE }
