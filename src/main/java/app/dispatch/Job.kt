/*
 * Marker type without members; NoJob is its single placeholder object.
 */
package app.dispatch

// 可被取消的任务
interface Job

// 没有给出任务时使用的占位任务
object NoJob : Job {
    override fun toString(): String = "NoJob"
}
