/*
 * Walks a stream of length-delimited TrackingData.Measurement messages in batches. loadNext fills
 * an internal list, skip reads past entries, and writeLoadedTo copies the last loaded batch out in
 * the same framing. Both reading methods advance the same stream, so skip(10) followed by
 * loadNext(5) yields entries 11 to 15.
 */
package com.obberel.sensorfusioninference;

import com.obberel.sensorfusioninference.datamodel.TrackingData;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Stores processed TrackingData from input stream.
 */
public class SessionDataLoader {

    private FileInputStream file;
    private ArrayList<TrackingData.Measurement> measurements = new ArrayList<>();

    public SessionDataLoader(FileInputStream file) {
        this.file = file;
    }

    /**
     * Returns how many messages were loaded, which is fewer than the limit at the end of the
     * stream; for example, three left and a limit of five gives 3. A limit of zero or less returns
     * 0 and keeps the previous batch.
     */
    public int loadNext(int maxMeasurements) throws IOException {

        if (maxMeasurements <= 0) {
            return 0;
        }

        measurements.clear();

        TrackingData.Measurement m;
        try {
            for (int i = 0; i < maxMeasurements; i++) {
                m = TrackingData.Measurement.parseDelimitedFrom(file);
                if (m != null) {
                    measurements.add(m);
                } else {
                    return i;
                }
            }
        } catch (EOFException e) {
            return measurements.size();
        }

        return maxMeasurements;
    }

    public int skip(int skipMeasurements) throws IOException {
        if (skipMeasurements <= 0) {
            return 0;
        }

        TrackingData.Measurement m;
        int i = 0;
        try {
            for (; i < skipMeasurements; i++) {
                m = TrackingData.Measurement.parseDelimitedFrom(file);
                if (m == null) {
                    return i;
                }
            }
        } catch (EOFException e) {
            return i;
        }

        return skipMeasurements;
    }

    public void writeLoadedTo(OutputStream output) throws IOException {
        for (TrackingData.Measurement m : measurements) {
            m.writeDelimitedTo(output);
        }
    }
}
