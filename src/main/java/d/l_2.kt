package d

/** Reports to the system that the initial UI content has been fully drawn. */
class l_2(@JvmField val d: i_2) : () -> Unit {
    /**
     * Wrapped as a function value so the report can be handed on as a callback.
     */
    override fun invoke() { d.reportFullyDrawn() }
}
