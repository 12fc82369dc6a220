/*
 * Passes live-stream metadata for the item to the activity's showTrackInfo. On error it records
 * only some stream URIs, in lastBadHtml.
 */
package com.mivorio.dev691213.app840548;

final class StreamStatusListener implements LiveStreamMetadataTask.ResultListener {
final Audio556372 activity;
final AudioItem item;
StreamStatusListener(Audio556372 activity, AudioItem item)
{ this.activity = activity;
 this.item = item; }

@Override
public final void onResult(AudioData streamInfo)
{
    activity.showTrackInfo(item, streamInfo);
}

@Override
public final void onError(String uri, int code)
{
    // Only the stream URIs of result codes -3 and -1 are kept.
    if(code == -3 || code == -1)
        activity.lastBadHtml = uri;
}}
