package core;

/**
 * The codec type that {@link bazaar.codec.PayloadHolder} holds; nothing calls a member of it.
 */
public interface Codec {
}
