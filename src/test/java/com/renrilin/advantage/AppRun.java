/*
 * Starts the cloud service, starts the app and waits for it to adopt the controller, then links to
 * the cloud. It prints the screen reached and the adopted system's name, type, mid, rid and
 * address.
 */
package com.renrilin.advantage;

import com.renrilin.advantage.model.MasterStore;

import org.junit.Test;

/**
 * The README's start (not one of the tests: `mvn -q test -Dtest=AppRun`): ActivityMain on
 * Robolectric with the stand-in controller and the cloud stand-in, Wi-Fi on loopback and Play
 * services present. Prints the screen it reached and the system it adopted.
 */
public class AppRun extends AppTestBase {
    @Test
    public void run() throws Exception {
        startCloud();
        startAndAdopt();
        startCloudLink();
        // Read under the MasterStore.class lock so that app threads cannot change the store
        // partway through the print.
        synchronized (MasterStore.class) {
            MasterStore store = MasterStore.getInstance();
            System.out.println("Screen reached: " + screen());
            System.out.println("System adopted: " + store.masterData.system.name + " (" + store.getSystemType()
                    + ", mid " + store.masterData.system.mid + ", rid " + store.masterData.system.rid + ") at "
                    + store.ipAddress + ":" + com.renrilin.advantage.data.ApiRequest.PORT + "; cloud at " + cloud.url());
        }
    }
}
