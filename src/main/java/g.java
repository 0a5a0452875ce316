/**
 * Made by GameScreen (Class.forName("g").newInstance()) before the tell-a-friend
 * request and before leaving the expired screen; it holds nothing else.
 */
public class g {
}
