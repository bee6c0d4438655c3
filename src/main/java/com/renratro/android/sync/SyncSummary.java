package com.renratro.android.sync;

import com.renratro.android.sync.exceptions.SyncException;

import java.util.Collection;

/**
 * Totals from one sync pass plus per-item acks. ackList and syncException stay null unless a
 * caller sets them.
 */
public class SyncSummary
{
 public int						createCount		= 0;
 public int						updateCount		= 0;
 public int						deleteCount		= 0;
 public int						totalOperation	= 0;
 public Collection<Ack>			ackList			= null;
 public SyncException			syncException	= null;

 public static class Ack
 {
  public static final String	STATUS			= "status";
  public static final String	CONTACT			= "contact";
  public static final String	AUDIO			= "file-audio";
  public static final String	IMAGE			= "file-image";
  public static final String	VIDEO			= "file-video";
  public static final String	GROUP			= "group";
  public static final String	FILE			= "file";
  public static final String	LOCATION		= "location";

  public final String			masterId;
  /**
   * sourceId is the only non-final string, so it can be assigned after the ack is built.
   */
  public String					sourceId;
  public final String			contentType;
  public final String			result;
  public final String			operation;
  public final String			locator;
  public int					batchResultArrayId;									// -1 if there's no batch request

  public Ack(String sourceId, String masterId, String contentType, String result, String operation, String locator)
  {
   this.masterId = masterId;
   this.sourceId = sourceId;
   this.contentType = contentType;
   this.result = result;
   this.operation = operation;
   this.locator = locator;
   // This form is for acks without a batch request and uses the -1 marker.
   this.batchResultArrayId = -1;
  }

  public Ack(String sourceId, String masterId, String contentType, String result, String operation, String locator,
           int batchResultArrayId)
  {
   this.masterId = masterId;
   this.sourceId = sourceId;
   this.contentType = contentType;
   this.result = result;
   this.operation = operation;
   this.locator = locator;
   this.batchResultArrayId = batchResultArrayId;
  }

  /**
   * batchResultArrayId is not part of this text.
   */
  @Override
  public String toString()
  {
   return "{[MasterId: " + masterId + "]"
     + "[SourceId: " + sourceId + "]"
     + "[ContentType: " + contentType + "]"
     + "[Operation: " + operation + "]"
     + "[Locator: " + locator + "]"
     + "[Result: " + result + "]}";
  }
 }
}
