// Stand-in for Play services Awareness' SnapshotClient (not served by any registry): the weather snapshot is unavailable, so its task fails.
package com.google.android.gms.awareness;

import com.google.android.gms.awareness.snapshot.WeatherResponse;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SnapshotClient {
    SnapshotClient() {
    }

    public Task<WeatherResponse> getWeather() {
        return Tasks.forException(new UnsupportedOperationException("Awareness API not available"));
    }
}
