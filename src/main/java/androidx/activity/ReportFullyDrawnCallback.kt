package androidx.activity

/** Reports to the system that the initial UI content has been fully drawn. */
class ReportFullyDrawnCallback(@JvmField val activity: ComponentActivity) : () -> Unit {
    /**
     * Wrapped as a function value so the report can be handed on as a callback.
     */
    override fun invoke() { activity.reportFullyDrawn() }
}
