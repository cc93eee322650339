/*
 * Keeps a favorites list in two JSON-style maps: a blob (favoritesData) holding a "favorites"
 * array and a "next_tag" counter, and a log (operations) of add, remove and move entries.
 * syncFavorites rebuilds favoriteList from the blob. If operations are waiting, it queues an
 * update request carrying the blob, its version and the newest op_index. mergeOperations takes a
 * remote blob and keeps only the local operations newer than the confirmed index. It renumbers
 * their tags past the remote counter, replays them, then resyncs, saves and notifies the host.
 * fromMap and toMap convert a ticket to and from its map form.
 */
package app.sync;

import app.core.Event;
import app.core.EventSource;

import app.device.ContextHolder;
import app.device.SortableVector;
import app.device.StringUtils;
import app.location.api.ItemCollection;
import app.sync.ProviderHost;
import app.location.api.RuleFilter;
import java.util.Vector;

public class FavoritesManager implements CallbackListener{
	public String accountKey;
	public MapHost host;
	public StorageUnit operationStore = new StorageUnit();
	/**
	 * Each entry carries op_index, action and tag; mergeOperations replaces the whole list with
	 * the entries it keeps.
	 */
	public RuleFilter operations;
	public StorageUnit blobStore = new StorageUnit();
	/**
	 * Created on demand by ensureFavorites; mergeOperations swaps in the remote blob.
	 */
	public RuleFilter favoritesData;
	/**
	 * Discarded and rebuilt in blob order on every syncFavorites call.
	 */
	public SortableVector<ExpiringRecord> favoriteList;
	/**
	 * Saved as "next_operation", but only when operations is non-null.
	 */
	public long nextOperation;
	public String blobVersion;

	/**
	 * Saved under "draft" through toMap, which casts it to Ticket, so only a Ticket may be stored
	 * here.
	 */
	public ExpiringRecord draft;
	public ContextHolder mediaCache;

	public EventBus log;
	public FavoritesManager(){
		StringUtils.enter("FavoritesManager");
		log=new EventBus("FavoritesManager");
		nextOperation=0;
	}


	public void setHost(EventSource host){
		this.host=(MapHost)host;
	}

	
	public final void syncFavorites(){
		favoriteList=new SortableVector<ExpiringRecord>();
		ensureFavorites();
		RuleFilter favs=((JsonValue)favoritesData).getElement("favorites");
		for(int i=0;i<((JsonValue)favs).size();i++){
			ExpiringRecord t=fromMap(((JsonValue)favs).getElement(i));
			favoriteList.addElement(t);
		}
		
		// The op_index of the last entry is sent, so the list is taken to end with the newest
		// operation; an empty or null log queues nothing.
		if(operations!=null && ((JsonValue)operations).size()!=0){
			long opc=((JsonValue)((JsonValue)operations).getElement(((JsonValue)operations).size()-1)).getLong("op_index");
			BatchSyncManager queue = ((Session2)host).jobQueue;
	        // The request gets a clone of the blob rather than the live map that later merges
	        // reassign.
	        FavoritesUpdateRequest request = new FavoritesUpdateRequest(host,((JsonValue)favoritesData).clone(),blobVersion, opc);
	        ((BatchSyncManager)queue).enqueue(request, false, true);
            }
	}
	/**
	 * Each section is written only when its source is non-null; with no operations the stored map
	 * has neither "operations" nor "next_operation", and nothing is written at all while
	 * blobStore.storage is null.
	 */
	public final void saveFavorites(){
		JsonValue json=new JsonValue(2);
		if(favoritesData!=null){
			StringUtils.enter("blob");
			json.putValue("blob",favoritesData);
			json.putString("blob_version", blobVersion);
			}
		if(operations!=null){
			StringUtils.enter("operations");
			json.putValue("operations", operations);
			json.putLong("next_operation",nextOperation);
			}
		if(draft!=null){
			RuleFilter draftMap=toMap((ExpiringRecord) draft);
			json.putValue("draft", draftMap);
			}
		if(blobStore.storage!=null)StorageUnit.saveTo(blobStore.storage,blobStore.key,json);
		}
	/**
	 * Can be called any number of times: it only adds keys that are absent, so an existing list or
	 * counter is never reset, and a fresh blob starts tagging at 1.
	 */
	public final void ensureFavorites(){
		if(favoritesData==null) favoritesData = new JsonValue(2);
		StringUtils.enter("favorites");
		if(!((JsonValue)favoritesData).hasKey("favorites")){
			((JsonValue)favoritesData).putValue("favorites", new JsonValue(1));
			}
		if(!((JsonValue)favoritesData).hasKey("next_tag"))((JsonValue)favoritesData).putLong("next_tag",1);
		}
	/**
	 * Keys read here mirror those written by toMap; "destination" and "invites" are optional. Each
	 * invite's nested "request" is parsed by a recursive call, and every invite is bound to the
	 * new ticket's session.
	 */
	public static ExpiringRecord fromMap(RuleFilter obj){
		StringUtils.enter("name");	
		Ticket t=new Ticket(false);
		t.setDuration(((JsonValue)obj).getLong("duration"));
		t.message=((JsonValue)obj).getString("message");
		t.name=((JsonValue)obj).getString("name");
		RuleFilter dest=((JsonValue)obj).getElement("destination");
		if(dest!=null){
			t.destination=new LocationPoint2(((JsonValue)dest).getDouble("lat"),((JsonValue)dest).getDouble("lng"),((JsonValue)dest).getString("name"));
			}
		RuleFilter inviteList=((JsonValue)obj).getElement("invites");
		if(inviteList!=null){
			for(int i=0;i<((JsonValue)inviteList).size();i++){
				RuleFilter data=((JsonValue)inviteList).getElement(i);
				ShareTarget invite=new ShareTarget();
				invite.type=ShareTarget.parseChannel(((JsonValue)data).getString("type"));
				invite.subtype=((JsonValue)data).getString("subtype");
				invite.name=((JsonValue)data).getString("name");
				invite.address=((JsonValue)data).getString("address");
				invite.visible=((JsonValue)data).getBoolean("visibility");
				invite.setMessage(((JsonValue)data).getString("reference"));
				RuleFilter ruleFilter=((JsonValue)data).getElement("request");
				if(ruleFilter!=null)invite.setListener(fromMap(ruleFilter));
				invite.setHost(t.session);
				t.records.addElement(invite);
				}
			}
		return t;
		}
	/**
	 * The input must be a Ticket, and its destination a ProviderHost that is also a
	 * LocationPoint2, because of the casts. Null strings are left out, while duration, type and
	 * visibility are always written. "invites" appears only when at least one invite exists, and
	 * nested requests recurse.
	 */
	public static RuleFilter toMap(ExpiringRecord obj){
		StringUtils.enter("name");	
		RuleFilter json=new JsonValue(2);
		Ticket t=(Ticket)obj;
		((JsonValue)json).putLong("duration",t.getDuration());
		if(t.message!=null)((JsonValue)json).putString("message",t.message);
		if(t.name!=null)((JsonValue)json).putString("name",t.name);
		if(t.destination!=null){
			RuleFilter jsonDest=new JsonValue(2);
			ProviderHost destination=(ProviderHost)t.destination;
			((JsonValue)jsonDest).putDouble("lat",destination.latitude());
			((JsonValue)jsonDest).putDouble("lng",destination.longitude());
			if(((LocationPoint2)destination).name!=null)((JsonValue)jsonDest).putString("name",((LocationPoint2)destination).name);
			((JsonValue)json).putValue("destination", jsonDest);
			}
		Vector inviteList=t.records;
		int inviteSize=inviteList.size();
		if(inviteSize>0){
			RuleFilter array=new JsonValue(1);
			for(int i=0;i<inviteSize;i++){
				ShareTarget invite=(ShareTarget)inviteList.elementAt(i);
				RuleFilter inviteJson=new JsonValue(2);
				((JsonValue)inviteJson).putString("type",ShareTarget.typeName(invite.type));
				if(invite.subtype!=null)((JsonValue)inviteJson).putString("subtype",invite.subtype);
				if(invite.name!=null)((JsonValue)inviteJson).putString("name",invite.name);
				if(invite.address!=null)((JsonValue)inviteJson).putString("address",invite.address);
				((JsonValue)inviteJson).putBoolean("visibility",invite.visible);
				if(invite.message!=null)((JsonValue)inviteJson).putString("reference",invite.message);
				if(invite.listener!=null){
					RuleFilter requestJson=toMap(invite.listener);
					((JsonValue)inviteJson).putValue("request", requestJson);
					}
				((JsonValue)array).addElement(inviteJson);
				}
			((JsonValue)json).putValue("invites",array);
			}
			return json;
	}
	
	/**
	 * Edits the blob's "favorites" array in place; an unknown action or a tag that matches no
	 * entry leaves it unchanged.
	 */
	public static void applyOperation(RuleFilter favorites,RuleFilter operation){	
		StringUtils.enter("action");
		String action=((JsonValue)operation).getString("action");

		RuleFilter jsonFavorites=((JsonValue)favorites).getElement("favorites");
		// The operation's own ticket map is stamped with the tag and inserted at the front, so the
		// newest add is listed first.
		if(action.equals("add")){
			RuleFilter jsonTicket=((JsonValue)operation).getElement("ticket");
			((JsonValue)jsonTicket).putLong("tag",((JsonValue)operation).getLong("tag"));				
			((JsonValue)jsonFavorites).elements.insertElementAt(jsonTicket,0);
			}
		else if(action.equals("remove")){
			long tag=((JsonValue)operation).getLong("tag");
			for(int i=0;i<((JsonValue)jsonFavorites).size();i++){
				RuleFilter jsonTicket=((JsonValue)jsonFavorites).getElement(i);
				// Only the first entry with this tag is removed.
				if(tag==((JsonValue)jsonTicket).getLong("tag")){
					((JsonValue)jsonFavorites).removeElement(i);
					break;
					}
				}
			}
		else if(action.equals("move")){
			long tag=((JsonValue)operation).getLong("tag");
			for(int i=0;i<((JsonValue)jsonFavorites).size();i++){
				RuleFilter jsonTicket=((JsonValue)jsonFavorites).getElement(i);
				if(tag==((JsonValue)jsonTicket).getLong("tag")){
					// The target index counts positions after the entry is taken out. For example,
					// with tags [5,3,8], moving tag 5 to location 2 first leaves [3,8] and then
					// gives [3,8,5].
					int target=(int) ((JsonValue)operation).getLong("location");
					((JsonValue)jsonFavorites).removeElement(i);				
					((JsonValue)jsonFavorites).elements.insertElementAt(jsonTicket,target);
					break;
					}
				}
			}
		}
	/**
	 * Example: remote next_tag 10, latestOp 3, and local ops 4 (add, tag 7), 5 (remove, tag 3) and
	 * 6 (add, tag 8). Op 4 sets the base to 7 and becomes tag 10, and op 5 keeps tag 3. Op 6
	 * becomes tag 11, so next_tag ends at 12, and ops with index 3 or lower are dropped.
	 */
	public void mergeOperations(RuleFilter jsonFavorites, String blobVersion, long latestOp) {
		StringUtils.enter("tag");
		long remoteTagBase = ((JsonValue)jsonFavorites).getLong("next_tag");
		long localTagBase = -1;
		RuleFilter newFavorites = new JsonValue(1);  //operations newer than latestOp, kept after the merge
		long highTag = remoteTagBase;
		for(int i = 0; i < ((JsonValue)operations).size(); i ++){
			RuleFilter nextOp = ((JsonValue)operations).getElement(i);

			long opIndex = ((JsonValue)nextOp).getLong("op_index");
			if (opIndex > latestOp) {
				long localTag = ((JsonValue)nextOp).getLong("tag");

				// Until an add appears, newer ops keep their tags, because the base stays -1.
				if (localTagBase < 0) {  //pick the tag of the first add
					if (((JsonValue)nextOp).getString("action").equals("add")) {
						localTagBase = localTag;
						}
					}

				// A later remove or move whose tag is at or above the base is shifted by the same
				// offset as the add that created that tag, so the two still match.
				if (localTagBase >= 0 && localTag >= localTagBase) {  //only adjust new tags, not old edits.
					long tag = remoteTagBase + localTag - localTagBase;
					if (tag >= highTag) {
						highTag = tag + 1;  //next free tag
						}
					((JsonValue)nextOp).putLong("tag",tag);
					}

				((JsonValue)newFavorites).addElement(nextOp);
				// Replayed on the remote blob in log order, after the tag has been rewritten.
				applyOperation(jsonFavorites, nextOp);
				}
			}

		operations = newFavorites;
		favoritesData = jsonFavorites;
		((JsonValue)favoritesData).putLong("next_tag",highTag);  //force it to have this value!
		this.blobVersion = blobVersion;
		// The list is rebuilt before saving, and syncFavorites may queue another update for the
		// operations still kept.
		syncFavorites();
		saveFavorites();
		MapHost hst=host;
		if(hst!=null){
			StringUtils.touch(this);
			// Listeners hear about the merge through a deferred post, and only when a host is set.
			DeferredAction.post(hst,this, 18, 1, null);
			}
		}

	@Override
	public boolean removeListener(Event handler) { return log.removeListener(handler); }
	@Override
	public boolean addListener(Event handler) { return log.addListener(handler); }

	@Override
	public ItemCollection<Event> getListeners() {
		return log.listeners;
		}

	@Override
	public void onEvent(EventSource source, int type, int code, Object data) {
		StringUtils.touch(this);
		log.dispatch(this, source, type, code, data);
		}
	@Override
	public void setProperty(long key, Object val) { log.values.put(key,val); }

	}
