package com.mivorio.dev691213.app840548;

final class SelectionListener implements StreamInfoLoader.ItemListener {
final Audio556372 activity;
final AudioItem item;
SelectionListener(Audio556372 activity, AudioItem item)
{ this.activity = activity;
 this.item = item; }

@Override
public final void onLoaded(StreamInfo streamInfo)
{
    activity.updateBufferingStatus(item, streamInfo);
}

@Override
public final void onCodeResult(String s, int i)
{
    // Only the responses for result codes -3 and -1 are kept.
    if(i == -3 || i == -1)
        activity.lastBadHtml = s;
}}
