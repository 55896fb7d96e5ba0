package androidx.profileinstaller;

/**
 * Runnable that dispatches to one of several callbacks, selected by {@code kind}.
 */
public final class a_2 implements Runnable {
    /**
     * Any kind other than 0 or 1 makes run() treat target as a DeviceProfileWriter.
     */
    public final int kind;
    public final Object target;
    public final int code;
    public final Object data;

    /**
     * Kind is the last argument even though it is the first field.
     */
    public a_2(Object target, int code, Object data, int kind) {
        this.kind = kind;
        this.target = target;
        this.code = code;
        this.data = data;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int kind = this.kind;
        Object data = this.data;
        int code = this.code;
        Object target = this.target;
        // Kind 0 and 1 need a ProfileInstaller.DiagnosticsCallback target, otherwise the cast
        // throws ClassCastException.
        switch (kind) {
            case 0:
                ProfileInstaller.b((ProfileInstaller.DiagnosticsCallback) target, code, data);
                return;
            case 1:
                ProfileInstaller.a((ProfileInstaller.DiagnosticsCallback) target, code, data);
                return;
            default:
                DeviceProfileWriter.a((DeviceProfileWriter) target, code, data);
                return;
        }
    }
}
