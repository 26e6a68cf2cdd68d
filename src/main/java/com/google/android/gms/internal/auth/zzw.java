/*
 * Receives a result status and an optional bundle in zzb and passes both, with the task completion
 * source captured at construction, to a static method on zzab.
 */
package com.google.android.gms.internal.auth;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.TaskCompletionSource;

final class zzw extends zzn {
    final TaskCompletionSource zza;

    zzw(zzab owner, TaskCompletionSource source) {
        super();
        this.zza = source;
    }

    @Override
    public final void zzb(Status status, @Nullable Bundle payload) {
        zzab.access$3500(status, payload, this.zza);
    }
}
