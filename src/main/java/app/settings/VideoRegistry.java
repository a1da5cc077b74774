/*
 * Only an interface; numbering and storage belong to whoever implements it.
 */
package app.settings;

import media.VideoItem;
import media.VideoList;

/**
 * What a page keeps of the videos written into it: register gives each video its number on the
 * page, getVideos finds it again when its link is tapped.
 */
public interface VideoRegistry {

    int register(VideoItem video);

    VideoList getVideos();
}
