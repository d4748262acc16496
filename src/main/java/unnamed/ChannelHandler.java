package unnamed;

/** Answers the method calls that arrive on one channel. */
public interface ChannelHandler {
    void onCall(PendingEventQueue call, MethodResult result);
}
