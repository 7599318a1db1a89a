// Stand-in for the host platform's API: creates message lists.
package emds.epi.decl.server.message;

public class MessageListFactory {
    public MessageList createAnonymousMessageList() {
        return new MessageList();
    }
}
