package com.ixlerel.dev21732.app674041;

/**
 * How podcast episodes are played: streamed from their URL.
 */
public enum PlayerType {
    /**
     * STREAM is the only value.
     */
    STREAM
}
