package d

import androidx.activity.ComponentActivity

/** Reports to the system that the initial UI content has been fully drawn. */
class l_2(@JvmField val d: ComponentActivity) : () -> Unit {
    /**
     * Wrapped as a function value so the report can be handed on as a callback.
     */
    override fun invoke() { d.reportFullyDrawn() }
}
