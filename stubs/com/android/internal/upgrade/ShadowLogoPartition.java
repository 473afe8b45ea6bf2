// Stand-in for the device's boot logo partition: the native writeLogo of
// NetworkUpgradeService copies the image to the file named by the system property
// logo.partition instead. A Robolectric shadow, registered in robolectric.properties.
package com.android.internal.upgrade;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NetworkUpgradeService.class)
public class ShadowLogoPartition {

    @Implementation
    protected static void writeLogo(String logo_path) throws IOException {
        Files.write(Paths.get(System.getProperty("logo.partition")),
                Files.readAllBytes(Paths.get(logo_path)));
    }
}
