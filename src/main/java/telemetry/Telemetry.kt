/*
 * TelemetryService passes the remote binder and an interface descriptor to its superclass, and
 * TelemetryClient is built on one service.
 */
package telemetry

import android.os.IBinder
import com.google.android.gms.common.internal.f_2
import com.google.android.gms.internal.base.zaa

class TelemetryClient(service: TelemetryService) : f_2(service)

// Transaction code 1 logs telemetry, one-way.
class TelemetryService(remote: IBinder) : zaa(remote, "com.google.android.gms.common.internal.service.IClientTelemetryService")
