package d

import t0.h0_2
import t0.w0_2

/**
 * Lambdas sharing one class, chosen by [d]:
 *
 * 0. Replaces the current entry with the last flagged one, clearing the old one first.
 * Otherwise, copies the properties held by [e] onto the given scope.
 */
class p_2(@JvmField val d: Int, @JvmField val e: Any) : (Any?) -> Unit {

    override fun invoke(p: Any?) {
        when (d) {
            0 -> {
                val owner = e as v_2
                // Picked before owner.b() runs, so the result reflects the entries as they were.
                val lastFlagged = owner.b.lastOrNull { it.a }
                // Clearing happens only when an entry is current. lastFlagged may be null, which
                // leaves no current entry.
                if (owner.c != null) owner.b()
                owner.c = lastFlagged
            }
            else -> {
                val scope = p as h0_2
                val state = e as w0_2
                scope.i(state.d); scope.e(state.e); scope.alpha = state.f
                // l and d are always set to 0 here, whatever the state holds.
                scope.l(0f); scope.d(0f); scope.q(state.g)
                scope.g(); scope.h(); scope.k(); scope.m(state.h)
                scope.v0(state.i); scope.k0(state.j)
                // f always receives null.
                scope.s0(state.k); scope.f(null)
                scope.l0(state.l); scope.w0(state.m); scope.j()
            }
        }
    }
}
