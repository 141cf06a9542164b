package com.velnenor.simplehome;

/**
 * The app as a new-layout device starts it: ro.semc.product.device is "QX" before
 * SimpleHomeApplication.onCreate reads it. Use with {@code @Config(application = ...)}.
 */
public class NewLayoutApplication extends SimpleHomeApplication {

    @Override
    public void onCreate() {
        Device.setDeviceProperty("QX");
        super.onCreate();
    }
}
