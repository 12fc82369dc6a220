package com.mivorio.dev691213.app840548;

final class SelectionListener implements LiveStreamMetadataTask.ResultListener {
final Audio556372 activity;
final AudioItem item;
SelectionListener(Audio556372 activity, AudioItem item)
{ this.activity = activity;
 this.item = item; }

@Override
public final void onResult(AudioData streamInfo)
{
    activity.showTrackInfo(item, streamInfo);
}

@Override
public final void onError(String s, int i)
{
    // Only the stream URIs of result codes -3 and -1 are kept.
    if(i == -3 || i == -1)
        activity.lastBadHtml = s;
}}
