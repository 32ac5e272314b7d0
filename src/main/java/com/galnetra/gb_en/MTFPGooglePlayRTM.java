/*
 * Connects one Google Play Games real-time multiplayer room to native code. createRoom starts
 * auto-matching, and the room, status and message callbacks update the shared room fields and pass
 * room, peer and message changes to native code through MTFPJNI.notifyEvent as MTFPEvent objects.
 * roomState moves from 0 to 1 when onRoomCreated succeeds, to 2 when onRoomConnected succeeds, and
 * back to 0 in onLeftRoom; onP2PDisconnected reads it to choose between a room event and a
 * per-peer event. selfPlayerId must be set by onRoomCreated before onRoomConnected builds the
 * starting member list, since that list skips the entry equal to it.
 */
package com.galnetra.gb_en;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessageReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.realtime.RoomStatusUpdateListener;
import com.google.android.gms.games.multiplayer.realtime.RoomUpdateListener;

import java.util.ArrayList;
import java.util.List;

class MTFPGooglePlayRTM implements RoomStatusUpdateListener, RoomUpdateListener, RealTimeMessageReceivedListener
{
	/**
	 * 0 when there is no room, 1 after a room is created but before it connects, and 2 once it is
	 * connected; only onP2PDisconnected branches on it.
	 */
	private int roomState = 0;

	/**
	 * Latest participant list from updateParticipants; createRoom sets it to null until a room
	 * callback supplies one, and sendData does nothing while it is null.
	 */
	ArrayList<Participant> participants = null;
	/**
	 * Other players in the connected room, without the local player; only createRoom empties it
	 * and only setStartingMemberList fills it, so getter indexes run from 0 to
	 * getStartingMemberListNum() - 1.
	 */
	ArrayList<Participant> startingMembers = new ArrayList<Participant>();
	/**
	 * Set by onRoomCreated and cleared by leaveRoom, onLeftRoom and onDisconnectedFromRoom; while
	 * it is null, leaveRoom returns 0 and sendData returns early.
	 */
	String roomId = null;
	/**
	 * Room participant id of the current player, not the Games player id, because the participant
	 * loops and setStartingMemberList compare against participant ids.
	 */
	String selfPlayerId = null;
	String selfGamerId = null;
	Room room;

	private Activity mActivity = null;
	private GoogleApiClient mApiClient = null;

	/**
	 * The activity is used only for the connectivity lookup in isOnline; the API client is used
	 * for every Games call and for the disconnect in disconnectOnError.
	 */
	public MTFPGooglePlayRTM(Activity activity, GoogleApiClient apiClient)
	{
    	DebugLog.logInfo("MTFPGooglePlayRTM", "[MTFPGooglePlayRTM]");

    	mActivity = activity;
    	mApiClient = apiClient;
	}

	public void onConnectedToRoom(Room room) 
	{
    	DebugLog.logInfo("MTFPGooglePlayRTM", "onConnectedToRoom()");
	}

	public void onDisconnectedFromRoom(Room room) 
	{
	    DebugLog.logInfo("MTFPGooglePlayRTM", "onDisconnectedFromRoom()");

	    // Clearing the id turns later leaveRoom and sendData calls into no-ops for this room.
	    roomId = null;
	}

	public void onJoinedRoom(int statusCode, Room room) 
	{
	    DebugLog.logDebug("MTFPGooglePlayRTM", "onJoinedRoom() : " + statusCode);
	}

	/**
	 * Resets to the no-room state and sends room event 3 with status 0 whatever statusCode was; a
	 * failing code only adds the log and a possible client disconnect.
	 */
	public void onLeftRoom(int statusCode, String roomId) 
	{
	    DebugLog.logInfo("MTFPGooglePlayRTM", "onLeftRoom, code " + statusCode);

	    if (statusCode != GamesStatusCodes.STATUS_OK) 
	    {
	        DebugLog.logDebug("MTFPGooglePlayRTM", "*** Error: onLeftRoom, status " + statusCode);

	        disconnectOnError(statusCode);
	    }

	    roomState = 0;
	    this.roomId = null;
	    notifyRoomEvent(3, 0, 0);
	}

	public void onP2PConnected(String participantId) 
	{
	    DebugLog.logInfo("MTFPGooglePlayRTM", "onP2PConnected(" + participantId + ")");
	}

	public void onP2PDisconnected(String participantId) 
	{
	    DebugLog.logInfo("MTFPGooglePlayRTM", "onP2PDisconnected(" + participantId + ")");

	    // State 1 means the room exists but has not connected yet, so the drop is reported as room
	    // event 5 with status -1 instead of as one peer's disconnect with code 101.
	    if (roomState == 1)
	    {
	    	DebugLog.logInfo("MTFPGooglePlayRTM", "onP2PDisconnected(0)");

	    	notifyRoomEvent(5, -1, 0);
	    }
	    else
	    {
	    	DebugLog.logInfo("MTFPGooglePlayRTM", "onP2PDisconnected(1)");

		    notifyPeerDisconnected(participantId);
	    }
	}

	public void onPeerDeclined(Room room, List<String> peers) 
	{
	    DebugLog.logDebug("MTFPGooglePlayRTM", "onPeerDeclined()");
	}

	public void onPeerInvitedToRoom(Room room, List<String> peers) 
	{
	    DebugLog.logDebug("MTFPGooglePlayRTM", "onPeerInvitedToRoom()");
	}

	/**
	 * Refreshes the stored participant list; the loop only logs each other player's status and
	 * sends no event.
	 */
	public void onPeerJoined(Room room, List<String> peers) 
	{
	    DebugLog.logInfo("MTFPGooglePlayRTM", "onPeerJoined()");

	    updateParticipants(room);

	    for (Participant p : room.getParticipants()) 
	    {
	        if (!p.getParticipantId().equals(selfPlayerId)) 
	        {
	            DebugLog.logInfo("MTFPGooglePlayRTM", "onPeerJoined() - status : " + p.getStatus() + " / " + p.getParticipantId());
	        }
	    }
	}

	public void onPeerLeft(Room room, List<String> peersWhoLeft)
	{
	    DebugLog.logInfo("MTFPGooglePlayRTM", "onPeerLeft() : " + peersWhoLeft.size());

	    updateParticipants(room);
	    String id = null;

	    for (int i = 0; i < peersWhoLeft.size(); i++)
	    {
	    	id = peersWhoLeft.get(i);

		    DebugLog.logInfo("MTFPGooglePlayRTM", "onPeerLeft(" + id + ")");

		    notifyPeerLeft(id);
	    }

    	// After one peer-left event (code 100) for each id, a single room event 5 with status -1
    	// follows for the whole batch.
    	notifyRoomEvent(5, -1, 0);
	}

	public void onPeersConnected(Room room, List<String> peers)
	{
	    DebugLog.logInfo("MTFPGooglePlayRTM", "onPeersConnected()");

	    updateParticipants(room);
	}

	/**
	 * Uses the same code 100 as onPeerLeft, so to native code a disconnected peer looks like one
	 * that left; here the participant list is refreshed after the events rather than before.
	 */
	public void onPeersDisconnected(Room room, List<String> peers)
	{
	    DebugLog.logInfo("MTFPGooglePlayRTM", "onPeersDisconnected()");

	    String id = null;

	    for (int i = 0; i < peers.size(); i++)
	    {
	    	id = peers.get(i);

		    DebugLog.logInfo("MTFPGooglePlayRTM", "onPeersDisconnected(" + id + ")");

		    notifyPeerLeft(id);
	    }

	    updateParticipants(room);
	}

	public void onRealTimeMessageReceived(RealTimeMessage rtm)
	{
		byte[] b = rtm.getMessageData();
		String id = rtm.getSenderParticipantId();

		// Only unreliable messages are forwarded, matching sendData, which sends only unreliable
		// ones; reliable messages end here.
		if (!rtm.isReliable())
		{
			notifyMessageReceived(id, b);
		}

	}

// public function
	public void onStop()
	{
		leaveRoom();
	}

	public void CleanUp()
	{
		leaveRoom();
	}

	/**
	 * Looks up the connectivity service through the activity given to the constructor; returns
	 * true only when an active network exists and reports itself connected.
	 */
	public boolean isOnline(Context context)
	{
	    ConnectivityManager cm = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo networkInfo = cm.getActiveNetworkInfo();

	    // check network connection
	    if (networkInfo != null && networkInfo.isConnected())
	    {
	        return true;
	    }
	    return false;
	}

	/**
	 * Resets the member list and participants before asking Play Games to auto-match; the result
	 * arrives later in onRoomCreated, while an exception from the create call is reported at once
	 * as room event 2 with status -1.
	 */
	public void createRoom(int maxPlayer, int selfPlayerType, long partnerPlayerBitFlag)
	{
		startingMembers.clear();
		participants = null;

		// Auto-match takes the opponent count, not the room size: maxPlayer 4 asks for exactly 3
		// others, with minimum and maximum both 3.
		int min 		= maxPlayer - 1;

	    DebugLog.logInfo("MTFPGooglePlayRTM", "createRoom : " + min + " / " + selfPlayerType + " / " + partnerPlayerBitFlag);

	    Bundle autoMatchCriteria = RoomConfig.createAutoMatchCriteria(min, min, partnerPlayerBitFlag);
		RoomConfig.Builder builder = RoomConfig.builder(this);

	    builder.setMessageReceivedListener(this);
	    builder.setRoomStatusUpdateListener(this);
	    builder.setAutoMatchCriteria(autoMatchCriteria);

	    // A player type of 0 is sent as variant -1; any other value becomes the variant itself,
	    // and Play Games matches only players with the same variant.
	    if (selfPlayerType == 0) 
	    {
	    	builder.setVariant(-1);
	    }
	    else 
	    {
	    	builder.setVariant(selfPlayerType);
	    }

	    try
	    {
	    	Games.RealTimeMultiplayer.create(mApiClient, builder.build());
	    }
	    catch (Exception e)
	    {
		    DebugLog.logInfo("MTFPGooglePlayRTM", "Games.RealTimeMultiplayer.create Exception");
	    	notifyRoomEvent(2, -1, 0);
	    }
	}

	/**
	 * Throws IndexOutOfBoundsException for an index outside the starting member list;
	 * getStartingMemberGamerId reads the display name of the same entry.
	 */
	public String getStartingMemberPlayerId(int index)
	{
		return startingMembers.get(index).getParticipantId();
	}

	public String getStartingMemberGamerId(int index)
	{
		return startingMembers.get(index).getDisplayName();
	}

	public String getSelfPlayerId()
	{
		DebugLog.logInfo("MTFPGooglePlayRTM", "getSelfPlayerId : " + selfPlayerId);
		return selfPlayerId;
	}

	public String getSelfGamerId()
	{
		return selfGamerId;
	}

	public int getStartingMemberListNum()
	{
		return startingMembers.size();
	}

	/**
	 * Returns 1 when a leave was requested and 0 when no room id was held. roomId is cleared at
	 * once, so a second call (for example from onStop and then CleanUp) returns 0 and sends no
	 * second leave; onLeftRoom reports the outcome later.
	 */
	public int leaveRoom()
	{
		DebugLog.logInfo("MTFPGooglePlayRTM", "Leaving Room : " + roomId);

		if (roomId != null) 
		{
			Games.RealTimeMultiplayer.leave(mApiClient, this, roomId);
			roomId = null;

			return 1;
		}

		return 0;
	}

	public void onRoomAutoMatching(Room room) 
	{
	    DebugLog.logInfo("MTFPGooglePlayRTM", "onRoomAutoMatching(" + room + ")");
	    updateParticipants(room);
	}

	/**
	 * On failure reports room event 5 with the status code and leaves roomState unchanged; on
	 * success fills the starting member list, moves roomState to 2 and reports event 5 with status
	 * 0.
	 */
	public void onRoomConnected(int statusCode, Room room) 
	{
	    DebugLog.logInfo("MTFPGooglePlayRTM", "onRoomConnected()");

	    if (statusCode != GamesStatusCodes.STATUS_OK) 
	    {
	        DebugLog.logDebug("MTFPGooglePlayRTM", "*** Error: onRoomConnected, status " + statusCode);
	        disconnectOnError(statusCode);
	        notifyRoomEvent(5, statusCode, 0);

	        return;
	    }

	    this.room = room;

	    // Depends on selfPlayerId from onRoomCreated to skip the local player, and appends to a
	    // list that only createRoom empties.
	    setStartingMemberList(room);
	    updateParticipants(room);
	    roomState = 2;

	    notifyRoomEvent(5, 0, 0);
	}

	public void setStartingMemberList(Room room)
	{
		for (Participant p : room.getParticipants()) 
    	{
        	if (p.getParticipantId().equals(selfPlayerId)) 
        	{
    			continue;
        	}

    		startingMembers.add(p);
    	}
	}

	public void onRoomConnecting(Room room) 
	{
	    DebugLog.logInfo("MTFPGooglePlayRTM", "onRoomConnecting()");

	    updateParticipants(room);

	    for (Participant p : room.getParticipants()) 
	    {
	        if (!p.getParticipantId().equals(selfPlayerId)) 
	        {
	            DebugLog.logInfo("MTFPGooglePlayRTM", "onRoomConnecting() - status : " + p.getStatus() + " / " + p.getParticipantId());
	        }
	    }

	    // Room event 4 is sent each time the room reports that it is connecting, after the
	    // participant list has been refreshed.
	    notifyRoomEvent(4, 0, 0);
	}

	/**
	 * On success stores the local ids and roomId and reports room event 2 with status 0. On
	 * failure reports event 2 with the status code, the same event createRoom sends with -1 when
	 * the create call throws.
	 */
	public void onRoomCreated(int statusCode, Room room)
	{
	    if (statusCode != GamesStatusCodes.STATUS_OK) 
	    {
	        DebugLog.logDebug("MTFPGooglePlayRTM", "*** Error: onRoomCreated - statusCode: " + statusCode);

	        disconnectOnError(statusCode);
	        notifyRoomEvent(2, statusCode, 0);

	        return;
	    }

	    DebugLog.logInfo("MTFPGooglePlayRTM", "*** Success:  onRoomCreated - statusCode: " + statusCode + ")");

		roomState = 1;
		// Maps the signed-in Games player to this room's participant id; the loop then takes the
		// display name of the participant with that id.
		selfPlayerId = room.getParticipantId(Games.Players.getCurrentPlayerId(mApiClient));
		for (Participant p : room.getParticipants()) 
		{
		    if (p.getParticipantId().equals(selfPlayerId))
		    {
		    	selfGamerId = p.getDisplayName();
		    }
		}

		roomId = room.getRoomId();
	    DebugLog.logInfo("MTFPGooglePlayRTM", "Room ID: " + roomId);
	    DebugLog.logInfo("MTFPGooglePlayRTM", "My Player ID: " + selfPlayerId);
	    DebugLog.logInfo("MTFPGooglePlayRTM", "My Gamer ID: " + selfGamerId);

	    notifyRoomEvent(2, 0, 0);
	}

	/**
	 * Sends one unreliable message to receiverId only after onRoomCreated has set roomId and a
	 * room callback has filled participants; otherwise the data is dropped and the caller gets no
	 * notice.
	 */
	public void sendData(String receiverId, byte[] sendData)
	{
	    if (roomId == null)
	    {
	    	return;
	    }

		if (participants == null)
		{
  			return;
		}

		Games.RealTimeMultiplayer.sendUnreliableMessage(mApiClient, sendData, roomId, receiverId);
	}


// private function
	private void notifyRoomEvent(int state, int status, int reason)
	{
		// Room events carry three integers: an event code (2 from room creation, 3 from leaving, 4
		// from connecting, 5 from connecting or losing peers), a status (0, a Games status code or
		// -1), and a reason that every caller here passes as 0.
		MTFPEvent event = new MTFPEvent("MTFPGooglePlayRTM", 3);
		event.setParameter(0, event.new IntegerParameter(state));
		event.setParameter(1, event.new IntegerParameter(status));
		event.setParameter(2, event.new IntegerParameter(reason));
		MTFPJNI.notifyEvent(event);
	}

	private void notifyPeerDisconnected(String playerId)
	{
		// Per-peer events carry two parameters, a code and the participant id; 101 marks a
		// peer-to-peer drop, and notifyPeerLeft uses 100.
		MTFPEvent event = new MTFPEvent("MTFPGooglePlayRTM", 2);
		event.setParameter(0, event.new IntegerParameter(101));
		event.setParameter(1, event.new StringParameter(playerId));

		MTFPJNI.notifyEvent(event);
	}

	private void notifyPeerLeft(String playerId)
	{
		MTFPEvent event = new MTFPEvent("MTFPGooglePlayRTM", 2);
		event.setParameter(0, event.new IntegerParameter(100));
		event.setParameter(1, event.new StringParameter(playerId));

		MTFPJNI.notifyEvent(event);
	}

	private void notifyMessageReceived(String playerId, byte[] data)
	{	
		// Uses the same event id 3 and three-parameter shape as notifyRoomEvent, but with first
		// parameter 10 followed by the sender id and the raw message bytes.
		MTFPEvent event = new MTFPEvent("MTFPGooglePlayRTM", 3);

		event.setParameter(0, event.new IntegerParameter(10));
		event.setParameter(1, event.new StringParameter(playerId));
		event.setParameter(2, event.new ObjectParameter(data));

		MTFPJNI.notifyEvent(event);
	}

	/*
	 * 共通のエラー処理
	 */
	private void disconnectOnError(int status) 
	{
	    // Only STATUS_CLIENT_RECONNECT_REQUIRED disconnects the API client; other errors keep it on.
	    if (status == GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED) 
	    {
	        mApiClient.disconnect();
	    }
	}

	/**
	 * A null room leaves the previous list in place, so sendData keeps using the last known
	 * participants.
	 */
	private void updateParticipants(Room room)
	{
	    if(room!=null)
	    {
	        participants = room.getParticipants();
	    }
	}

}
