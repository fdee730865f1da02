package app.image;

/**
 * Facts about the device that need no Context, so BackgroundTask can read them in its static
 * initializer.
 */
public final class DeviceInfo {

    private static final DeviceInfo instance = new DeviceInfo();

    public static DeviceInfo getInstance() {
        return instance;
    }

    public final int getCpuCount() {
        return Runtime.getRuntime().availableProcessors();
    }
}
