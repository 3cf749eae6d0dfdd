/*
 * Hands the outcome of a remote info lookup for one item to the Audio213098 screen. Received info
 * goes to showTrackInfo together with the item, and some failures record the stream uri on the
 * screen.
 */
package com.mivorio.dev640283.app689867;

final class Audio213098_ShoutcastInfoListener
  implements RemoteInfoTask.ResultListener
{
  final Audio213098 activity;
  final AudioItem item;

  Audio213098_ShoutcastInfoListener(Audio213098 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onInfoReceived(ShoutcastInfo info)
  {
    this.activity.showTrackInfo(this.item, info);
  }

  @Override
  public final void onError(String streamUri, int errorCode)
  {
    switch (errorCode)
    {
    // HTTP-status and not-Shoutcast errors keep the stream uri in lastBadHtml; every other code
    // is ignored.
    case RemoteInfoTask.ERROR_HTTP_STATUS:
    case RemoteInfoTask.ERROR_NOT_SHOUTCAST:
      // A later failure of these kinds overwrites the field, so only the most recent such uri is
      // kept.
      this.activity.lastBadHtml = streamUri;
      break;
    default:
      break;
    }
  }
}
