package d

import o.k1_2
import q.e0_2
import q.s0_2

/**
 * Lambdas sharing one class, chosen by [d]:
 *
 * 0. Looks up the last flagged entry when no current entry is set; the result is not used.
 * 1. Forwards the scope's current value and its converted `f` to the callback in [e].
 * Otherwise, applies the predicate held by [e] to the event.
 */
class q_2(@JvmField val d: Int, @JvmField val e: Any) : (Any?) -> Any? {

    constructor(callback: s0_2.a) : this(1, callback) {
        // Reading k1_2.a_5 forces k1_2 to initialise before the callback can run.
        k1_2.a_5
    }

    override fun invoke(p: Any?): Any? {
        when (d) {
            0 -> {
                val owner = e as v_2
                if (owner.c == null) { owner.b.lastOrNull { it.a } }
                return Unit
            }
            1 -> {
                val scope = p as o.h_2
                (e as s0_2.a).invoke(scope.e.value, k1_2.a_5.b.invoke(scope.f))
                return Unit
            }
            else -> {
                val event = p as d1.v_2
                // A non-Boolean result from the predicate throws ClassCastException.
                return (e as e0_2).f.invoke(event) as Boolean
            }
        }
    }
}
