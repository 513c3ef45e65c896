package androidx.activity

/**
 * Runs the back press, ignoring only the known failures raised after the
 * state was saved or when the fragment host is already gone.
 */
class BackPressRunnable(@JvmField val activity: ComponentActivity) : Runnable {
    override fun run() {
        try {
            activity.onBackPressed()
        } catch (e: IllegalStateException) {
            // Exact message match: any IllegalStateException with a different message is rethrown.
            if (e.message != "Can not perform this action after onSaveInstanceState") {
                throw e
            }
        } catch (e: NullPointerException) {
            // Only the missing fragment host case is swallowed. Every other null pointer failure
            // propagates.
            if (e.message != "Attempt to invoke virtual method 'android.os.Handler android.app.FragmentHostCallback.getHandler()' on a null object reference") {
                throw e
            }
        }
    }
}
