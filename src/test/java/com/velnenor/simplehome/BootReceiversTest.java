/*
 * Delivers the manifest broadcasts for boot, new-user setup and SIM state changes, then checks
 * what each receiver left behind. Results are read through RoleManager's HOME holders, the
 * started-activity queue, component enabled states and SimStateReceiver's static fields.
 * installOtherHomeWithoutDefault builds the "no default home" state: a second HOME activity, plus
 * a package manager that answers HOME with the chooser. send() idles the main looper after each
 * broadcast, so every assert sees onReceive already finished. The class runs with
 * RoleHolderShadow.
 */
package com.velnenor.simplehome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.role.RoleManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Process;
import android.telephony.TelephonyManager;

import com.velnenor.simplehome.home.receiver.PreferXperiaHomeReceiver;
import com.velnenor.simplehome.home.receiver.SimStateReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowRoleManager;

import java.util.Collections;
import java.util.List;

/** J16: the boot, new-user and SIM receivers, reached by their manifest broadcasts. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RoleHolderShadow.class)
public class BootReceiversTest {

    /**
     * Package of the second home; its activity is this name plus ".HomeActivity".
     */
    private static final String OTHER_HOME = "com.velnenor.home";

    private Context mContext;

    @Before
    public void setUp() {
        mContext = Device.context();
    }

    /** A second home is installed and none is chosen: HOME resolves to the system chooser. */
    private void installOtherHomeWithoutDefault() {
        ComponentName other = new ComponentName(OTHER_HOME, OTHER_HOME + ".HomeActivity");
        Device.installApp(other, "Other Home");
        IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.addCategory(Intent.CATEGORY_DEFAULT);
        // The MAIN, HOME and DEFAULT filter makes the activity a HOME candidate next to this app's
        // own.
        shadowOf(mContext.getPackageManager()).addIntentFilterForActivity(other, home);
        // With the chooser forced, HOME resolves to no single home, which is the "none is chosen"
        // case.
        shadowOf(mContext.getPackageManager()).setShouldShowActivityChooser(true);
    }

    private void send(String action) {
        mContext.sendBroadcast(new Intent(action));
        // sendBroadcast only queues the delivery, so without this idle the receivers would not yet
        // have run when the asserts read their effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> homeHolders() {
        return mContext.getSystemService(RoleManager.class).getRoleHolders(RoleManager.ROLE_HOME);
    }

    @Test
    public void bootWithoutDefaultHomeMakesOtherHomeDefaultAndDisablesReceiver() {
        installOtherHomeWithoutDefault();
        send(Intent.ACTION_BOOT_COMPLETED);

        // After boot the other home is the only ROLE_HOME holder.
        assertEquals(Collections.singletonList(OTHER_HOME), homeHolders());
        // The boot path makes the other home the default but starts no activity.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // After it has acted, PreferXperiaHomeReceiver is disabled, so later boots no longer reach
        // it.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                mContext.getPackageManager().getComponentEnabledSetting(
                        new ComponentName(mContext, PreferXperiaHomeReceiver.class)));
    }

    @Test
    public void newUserGetsOtherHomeOnlyWithoutDefault() {
        installOtherHomeWithoutDefault();
        // While this app already holds HOME, ACTION_USER_INITIALIZE leaves the holder unchanged.
        ShadowRoleManager.addRoleHolder(RoleManager.ROLE_HOME, mContext.getPackageName(),
                Process.myUserHandle());
        send(Intent.ACTION_USER_INITIALIZE);
        assertEquals(Collections.singletonList(mContext.getPackageName()), homeHolders());

        ShadowRoleManager.removeRoleHolder(RoleManager.ROLE_HOME, mContext.getPackageName(),
                Process.myUserHandle());
        // Once the role is removed, the same broadcast hands HOME to the other home.
        send(Intent.ACTION_USER_INITIALIZE);
        assertEquals(Collections.singletonList(OTHER_HOME), homeHolders());
    }

    @Test
    public void settingsMenuBootReceiverFollowsDeviceProperty() {
        // The alias is named by class string within this app's package.
        ComponentName alias = new ComponentName(mContext,
                "com.velnenor.simplehome.SetupActivityFromSettings");
        PackageManager pm = mContext.getPackageManager();
        // Every boot rereads the property: "QX" leaves the alias enabled, and a later boot with
        // "BX" disables it.
        Device.setDeviceProperty("QX");
        send(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                pm.getComponentEnabledSetting(alias));

        Device.setDeviceProperty("BX");
        send(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                pm.getComponentEnabledSetting(alias));
    }

    @Test
    public void simStateReceiverRecordsState() {
        // These fields are static and outlive a single test in the shared class loader, so they
        // are cleared before the first broadcast.
        SimStateReceiver.SIM_STATE_READY = false;
        SimStateReceiver.SIM_STATE_ABSENT = false;
        SimStateReceiver.SIM_OPERATOR = null;
        TelephonyManager tm = mContext.getSystemService(TelephonyManager.class);
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        // An absent SIM sets only SIM_STATE_ABSENT; READY stays false.
        send("android.intent.action.SIM_STATE_CHANGED");
        assertTrue(SimStateReceiver.SIM_STATE_ABSENT);
        assertFalse(SimStateReceiver.SIM_STATE_READY);

        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        // Once the SIM is ready, the operator "44050" is copied into SIM_OPERATOR.
        shadowOf(tm).setSimOperator("44050");
        send("android.intent.action.SIM_STATE_CHANGED");
        assertTrue(SimStateReceiver.SIM_STATE_READY);
        assertEquals("44050", SimStateReceiver.SIM_OPERATOR);
    }
}
