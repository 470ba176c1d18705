/*
 * Robolectric tests that fill the shadowed telephony and connectivity services and then check the
 * fields of a freshly constructed CellularNetworkInfo. setUp resets the cached provider singleton
 * and fetches both shadows, which each test then configures. One test supplies every value and
 * expects each one back. The other supplies empty, unknown and unavailable inputs and expects
 * nulls.
 */
package com.yandex.metrica.impl.interact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.CellSignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.yandex.metrica.impl.TelephonyInfoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.SignalStrengthBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class CellularNetworkInfoTest {

    private Application context;
    private ShadowTelephonyManager telephony;
    private ShadowConnectivityManager connectivity;

    @Before
    public void setUp() {
        // The provider caches its instance in a static field, so it is cleared before each test so
        // that a new one is built from the current application.
        ReflectionHelpers.setStaticField(TelephonyInfoProvider.class, "sInstance", null);
        context = RuntimeEnvironment.getApplication();
        telephony = shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        connectivity = shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
    }

    @Test
    public void reportsOperatorCellSignalAndNetwork() {
        telephony.setNetworkOperatorName("Operator");
        // The provider splits this into 310 for countryCode and 260 for operatorId, as asserted
        // below.
        telephony.setNetworkOperator("310260");
        final GsmCellLocation location = new GsmCellLocation();
        // The area code comes first and the cell id second, so 1234 is expected as
        // locationAreaCode and 56789 as cellId.
        location.setLacAndCid(1234, 56789);
        telephony.setCellLocation(location);
        // A single GSM entry, which is the one the provider reads; an RSSI of -75 is expected back
        // as -75.
        telephony.setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(
                Collections.<CellSignalStrength>singletonList(
                        CellSignalStrengthGsmBuilder.newBuilder().setRssi(-75).build())).build());
        final NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        // The factory call above passes no type name, so one is set by reflection for networkType
        // to match.
        ReflectionHelpers.setField(network, "mTypeName", "MOBILE");
        connectivity.setActiveNetworkInfo(network);

        final CellularNetworkInfo info = new CellularNetworkInfo(context);

        assertEquals("MOBILE", info.networkType);
        assertEquals("Operator", info.operatorName);
        assertEquals(Integer.valueOf(310), info.countryCode);
        assertEquals(Integer.valueOf(260), info.operatorId);
        assertEquals(Integer.valueOf(56789), info.cellId);
        assertEquals(Integer.valueOf(1234), info.locationAreaCode);
        assertEquals(Integer.valueOf(-75), info.signalStrength);
    }

    @Test
    public void leavesUnreportedValuesNull() {
        // empty operator code, no cell location, no signal strength, no active network
        telephony.setNetworkOperator("");
        telephony.setCellLocation(null);
        telephony.setSignalStrength(null);
        connectivity.setActiveNetworkInfo(null);
        CellularNetworkInfo info = new CellularNetworkInfo(context);
        assertNull(info.networkType);
        assertNull(info.countryCode);
        assertNull(info.operatorId);
        assertNull(info.cellId);
        assertNull(info.locationAreaCode);
        assertNull(info.signalStrength);

        // operator code not all digits, unknown cell location, unavailable signal
        telephony.setNetworkOperator("250F1");
        // A new GsmCellLocation reports -1 for both ids, which the provider turns into null.
        telephony.setCellLocation(new GsmCellLocation());
        // Only a bit error rate is set, so the test relies on the entry's dBm being reported as
        // unavailable.
        telephony.setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(
                Collections.<CellSignalStrength>singletonList(
                        CellSignalStrengthGsmBuilder.newBuilder().setBer(0).build())).build());
        info = new CellularNetworkInfo(context);
        assertNull(info.countryCode);
        assertNull(info.operatorId);
        assertNull(info.cellId);
        assertNull(info.locationAreaCode);
        assertNull(info.signalStrength);
    }
}
