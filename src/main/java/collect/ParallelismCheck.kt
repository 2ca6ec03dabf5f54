/*
 * Throws IllegalArgumentException for 0 or any negative parallelism.
 */
package collect

// 并行度必须为正数
object ParallelismCheck {
    fun check(parallelism: Int) {
        require(parallelism >= 1) { "Expected positive parallelism level, but got $parallelism" }
    }
}
