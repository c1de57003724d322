/*
 * Stand-in for the kernel's VPN tunnel device, a Robolectric shadow of VpnService.Builder: it records the configuration,
 * and establish() opens a new file, target/tun0, for the device: bytes appended to it are what the apps send.
 */
package stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Each builder call appends its value under a key in config, and establish() marks this builder as
 * the last one established.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    public static final File DEVICE = new File("target", "tun0");
    /** The tunnel established last; it stays open, as the kernel's device does. */
    public static ShadowVpnServiceBuilder established;

    @RealObject private VpnService.Builder realBuilder;
    private ParcelFileDescriptor device;
    public final Map<String, List<String>> config = new TreeMap<>();

    private VpnService.Builder add(String key, String value) {
        config.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        return add("mtu", String.valueOf(mtu));
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return add("address", address + "/" + prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return add("route", address + "/" + prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return add("dns", address);
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) {
        return add("allowed", packageName);
    }

    /**
     * This records allowed and disallowed packages without checks, unlike Android, which throws
     * NameNotFoundException for a package that is not installed and UnsupportedOperationException
     * when both kinds are mixed.
     */
    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        return add("disallowed", packageName);
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) return null;
        device = ParcelFileDescriptor.open(DEVICE, ParcelFileDescriptor.MODE_READ_WRITE
                | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE);
        established = this;
        return device;
    }

    @Override
    public String toString() {
        return DEVICE + " " + config;
    }
}
