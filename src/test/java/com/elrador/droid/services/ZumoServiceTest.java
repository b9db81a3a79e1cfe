package com.elrador.droid.services;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.PowerManager;

import com.elrador.app.RunnableManager;
import com.elrador.sync.TransferManager;

import java.lang.reflect.Field;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * The service's client bookkeeping, driven through its binder as the screens and the transfer
 * queue use it: the bound count, the stop a minute after the last unbind, and the device locks
 * held while any client is started.
 */
@RunWith(org.robolectric.RobolectricTestRunner.class)
public class ZumoServiceTest {
    private ZumoService service;
    private Intent intent;

    @Before
    public void setUp() {
        intent = new Intent(RuntimeEnvironment.getApplication(), ZumoService.class);
        service = Robolectric.buildService(ZumoService.class, intent).create().get();
    }

    @After
    public void tearDown() {
        RunnableManager.shutdown();
    }

    /** The shutdown the service has scheduled after its bound count reached zero, or null. */
    private Future<?> pendingShutdown() throws Exception {
        Field f = ZumoService.class.getDeclaredField("shutdownTask");
        f.setAccessible(true);
        return (Future<?>) f.get(service);
    }

    @Test
    public void lastUnbindStopsTheServiceUnlessRebound() throws Exception {
        IZumoService binder = IZumoService.Stub.asInterface(service.onBind(intent));
        assertNotNull(binder);
        service.onUnbind(intent);
        assertNotNull(pendingShutdown());

        // A rebind within the minute cancels the stop.
        service.onRebind(intent);
        assertNull(pendingShutdown());
        assertFalse(shadowOf(service).isStoppedBySelf());

        // The minute passes (the scheduled task is run now) after the last unbind.
        service.onUnbind(intent);
        ((Runnable) pendingShutdown()).run();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void startedClientsHoldTheLocksAndATransferKeepsTheServiceBound() throws Exception {
        IZumoService binder = IZumoService.Stub.asInterface(service.onBind(intent));
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertFalse(wakeLock.isHeld());

        // A screen starts (ZumoDroid.activityStarted), then a user transfer (TransferManager).
        binder.clientStarted("screen");
        assertTrue(wakeLock.isHeld());
        String queue = TransferManager.getDefaultInstance().getClientName();
        service.clientStarted(queue, true);
        service.onUnbind(intent);
        assertNull(pendingShutdown());

        binder.clientStopped("screen");
        assertTrue(service.isClientConnected());
        assertTrue(wakeLock.isHeld());

        // The last started client goes: the locks are released and the stop is scheduled.
        service.clientStopped(queue, true);
        assertFalse(service.isClientConnected());
        assertFalse(wakeLock.isHeld());
        assertNotNull(pendingShutdown());
    }
}
