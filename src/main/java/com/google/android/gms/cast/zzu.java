/*
 * Runnable that keeps a CastRemoteDisplayLocalService and its NotificationSettings from
 * construction and passes both to a static method of that service whenever it is run.
 */
package com.google.android.gms.cast;

final class zzu implements Runnable
{
	private CastRemoteDisplayLocalService zzapL;
	private CastRemoteDisplayLocalService.NotificationSettings zzapO;

	zzu(CastRemoteDisplayLocalService paramCastRemoteDisplayLocalService, CastRemoteDisplayLocalService.NotificationSettings paramNotificationSettings) {
        this.zzapL = paramCastRemoteDisplayLocalService;
        this.zzapO = paramNotificationSettings;
	}

	@Override
	public final void run() {
        CastRemoteDisplayLocalService.access$3100(this.zzapL, this.zzapO);
	}
}
