package nn.pp.rccore.impl;

/**
 * A part of a session, reached through {@link LocalSession#getFeature()}.
 */
public interface SessionFeature {
}
