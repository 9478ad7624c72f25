/*
 * Session callback that, when a remote display ends, logs the ending status code and calls a
 * static service method with false.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.api.Status;

final class zzv implements CastRemoteDisplay.CastRemoteDisplaySessionCallbacks
{
	zzv(CastRemoteDisplayLocalService paramCastRemoteDisplayLocalService) {
	}

	@Override
	public final void onRemoteDisplayEnded(Status paramStatus) {
		CastRemoteDisplayLocalService.zzaps.zzb(String.format("Cast screen has ended: %d", Integer.valueOf(paramStatus.getStatusCode())));
		CastRemoteDisplayLocalService.access$2600(false);
	}
}
