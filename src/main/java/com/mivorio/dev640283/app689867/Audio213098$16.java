package com.mivorio.dev640283.app689867;

/**
 * Receives remote track details for one item and passes them to the activity.
 */
final class Audio213098$16
  implements RemoteInfoTask.ResultListener
{
  final Audio213098 activity;
  final AudioItem item;

  Audio213098$16(Audio213098 paramAudio213098, AudioItem paramAudioItem)
  {
    this.activity = paramAudio213098;
    this.item = paramAudioItem;
  }

  @Override
  public final void onInfoReceived(ShoutcastInfo paramShoutcastInfo)
  {
    this.activity.showTrackInfo(this.item, paramShoutcastInfo);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    switch (paramInt)
    {
    // Codes -3 and -1 keep the stream uri in lastBadHtml; every other code is ignored.
    case -3:
    case -1:
      this.activity.lastBadHtml = paramString;
      break;
    default:
      break;
    }
  }
}
