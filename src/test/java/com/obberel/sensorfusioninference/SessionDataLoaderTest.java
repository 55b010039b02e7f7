/*
 * Checks SessionDataLoader, without Robolectric, on a file of five delimited measurements with x
 * from 0 to 4. skip(2) moves past two, so loading starts at x = 2. loadNext(2) then takes x = 2
 * and 3, and loadNext(1000) takes only x = 4, returning the count it actually found.
 */
package com.obberel.sensorfusioninference;

import static org.junit.Assert.assertEquals;

import com.obberel.sensorfusioninference.datamodel.TrackingData;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class SessionDataLoaderTest {
    @Test
    public void skipAndLoadNextStopAtTheEndOfTheStream() throws Exception {
        File file = File.createTempFile("session", "_accelerometer");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            for (int i = 0; i < 5; i++) {
                TrackingData.Measurement.newBuilder().setX(i).build().writeDelimitedTo(out);
            }
        }
        try (FileInputStream in = new FileInputStream(file)) {
            SessionDataLoader loader = new SessionDataLoader(in);
            assertEquals(2, loader.skip(2));
            assertEquals(2, loader.loadNext(2));
            assertEquals(1, loader.loadNext(1000));
            ByteArrayOutputStream written = new ByteArrayOutputStream();
            loader.writeLoadedTo(written);
            // writeLoadedTo writes the latest load, so its first message is x = 4.
            assertEquals(4f, TrackingData.Measurement.parseDelimitedFrom(new ByteArrayInputStream(written.toByteArray())).getX(), 0f);
            // At the end of the stream both calls return 0.
            assertEquals(0, loader.loadNext(1000));
            assertEquals(0, loader.skip(3));
        }
    }
}
