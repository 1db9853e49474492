/*
 * Maps session media to and from the stack's twrap_media_type_t values, and says which kinds of
 * media a type carries. The combined constants are sets of audio, video and T.140 text, so each
 * is-check tests membership across every combination that contains that kind, not a single
 * constant.
 */
package com.selnevan.ello.ngn.media;

import org.fenvavia.tinyWRAP.twrap_media_type_t;

/**
 * The media of a session, with its mapping to the stack's media types.
 */
public enum MediaType {
    None,
    Audio,
    Video,
    AudioVideo,
    T140,
    AudioT140,
    VideoT140,
    AudioVideoT140,
    Chat,
    FileTransfer;

    /**
     * Null, and any stack value without a case here, give None. Both audio-video stack values
     * collapse to AudioVideo. MSRP always comes back as Chat and never as FileTransfer.
     */
    public static MediaType fromTwrap(twrap_media_type_t type) {
        if (type == null) {
            return None;
        }
        switch (type) {
            case twrap_media_audio:
                return Audio;
            case twrap_media_video:
                return Video;
            case twrap_media_audio_video:
            case twrap_media_audiovideo:
                return AudioVideo;
            case twrap_media_t140:
                return T140;
            case twrap_media_audio_t140:
                return AudioT140;
            case twrap_media_video_t140:
                return VideoT140;
            case twrap_media_audio_video_t140:
                return AudioVideoT140;
            case twrap_media_msrp:
                return Chat;
            default:
                return None;
        }
    }

    public static MediaType fromTwrapType(twrap_media_type_t type) {
        return fromTwrap(type);
    }

    /**
     * The type must not be null, because a switch on a null enum throws NullPointerException. Chat
     * and FileTransfer share the MSRP value, so FileTransfer sent through toTwrap and back through
     * fromTwrap returns as Chat. None falls to the default and gives twrap_media_none.
     */
    public static twrap_media_type_t toTwrap(MediaType type) {
        switch (type) {
            case Audio:
                return twrap_media_type_t.twrap_media_audio;
            case Video:
                return twrap_media_type_t.twrap_media_video;
            case AudioVideo:
                return twrap_media_type_t.twrap_media_audio_video;
            case T140:
                return twrap_media_type_t.twrap_media_t140;
            case AudioT140:
                return twrap_media_type_t.twrap_media_audio_t140;
            case VideoT140:
                return twrap_media_type_t.twrap_media_video_t140;
            case AudioVideoT140:
                return twrap_media_type_t.twrap_media_audio_video_t140;
            case Chat:
            case FileTransfer:
                return twrap_media_type_t.twrap_media_msrp;
            default:
                return twrap_media_type_t.twrap_media_none;
        }
    }

    public static boolean isAudio(MediaType type) {
        return type == Audio || type == AudioVideo || type == AudioT140 || type == AudioVideoT140;
    }

    public static boolean isVideo(MediaType type) {
        return type == Video || type == AudioVideo || type == VideoT140 || type == AudioVideoT140;
    }

    public static boolean isT140(MediaType type) {
        return type == T140 || type == AudioT140 || type == VideoT140 || type == AudioVideoT140;
    }

    /**
     * True for any type with audio or video, including the T.140 combinations. For example,
     * AudioT140 counts as a call, while T140 alone, Chat and FileTransfer do not.
     */
    public static boolean isCall(MediaType type) {
        return isAudio(type) || isVideo(type);
    }

    public static boolean isChat(MediaType type) {
        return type == Chat;
    }

    public static boolean isFileTransfer(MediaType type) {
        return type == FileTransfer;
    }
}
