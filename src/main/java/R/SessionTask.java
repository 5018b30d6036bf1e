/*
 * Wraps deferred room-session actions as Kotlin Function0 callbacks that return Unit. The join
 * branch needs roomId, clientId and name set on the RoomSession first, and passes true to sendPing
 * so the first ping is a sync ping with pingState 4. The other branch only posts UiUpdateTask
 * action 4 through the session's main-looper handler.
 */
package R;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import b0.Intrinsics;

import org.json.JSONObject;

/**
 * Dispatches on kind. 0 sends a join and then the first ping. Any other value posts the
 * connecting status, but only once joined.
 */
public final class SessionTask implements Function0 {
    public final int kind;
    public final Object payload;

    public SessionTask(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final Object invoke() {
        try {
            switch (this.kind) {
                case 0: {
                    RoomSession session = (RoomSession) this.payload;
                    // An empty roomId skips both the join and the ping.
                    if (session.roomId.length() != 0) {
                        SignalClient signal = session.signal;
                        // Without a signal client the join is skipped, but sendPing still runs and
                        // returns at once on its own null check.
                        if (signal != null) {
                            String roomId = session.roomId;
                            String clientId = session.clientId;
                            String name = session.name;
                            Intrinsics.e(roomId, "roomId");
                            Intrinsics.e(clientId, "clientId");
                            Intrinsics.e(name, "name");
                            String message = new JSONObject().put("type", "join").put("roomId", roomId).put("clientId", clientId).put("name", f0.d_2.n0(24, name)).toString();
                            Intrinsics.d(message, "toString(...)");
                            signal.send(message);
                        }
                        // Sent after the join on the same client, so the ping follows the join in
                        // send order.
                        session.sendPing(true);
                    }
                    return Unit.INSTANCE;
                }
                default: {
                    RoomSession session = (RoomSession) this.payload;
                    if (session.joined) {
                        // Going through session.handler runs the status update on the main thread,
                        // whichever thread called invoke.
                        session.handler.post(new UiUpdateTask(session, 4));
                    }
                    return Unit.INSTANCE;
                }
            }
        } catch (Throwable thrown) {
            // Exceptions, including checked ones from JSON building, reach the caller unchanged.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions (such as JSONException) unchanged.
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }
}
