/*
 * Holds a group's member cards, each a TicketStore with an owner user and a ticket chosen by the
 * card's text. onCardsLoaded merges a server member list into add, update and remove calls, which
 * fire type-10 events with codes 16, 32, 512 and 1024. Reaching state 4 sends every pending invite
 * that still has status 0. Sorting is deferred: scheduleSort posts a SortTask, which sets
 * sortPending and fires code 64, and the sort itself runs in sortedMembers(true). The id and name
 * are stored under "id" and "nm".
 */
package app.sync;

import app.core.Assignment;
import app.core.Event;
import app.core.EventSource;
import app.core.Invite;
import app.core.Member;
import app.device.SortableVector;
import app.device.StringUtils;
import app.location.api.ItemCollection;
import app.location.api.RuleFilter;
import java.util.Comparator;

public class Group implements CardContainer
{
	public String groupId;
	public String groupName;
	public GroupListener listener;
	/**
	 * Non-null while a SortTask is posted but has not run yet; scheduleSort uses it to avoid
	 * posting twice.
	 */
	public SortTask pendingTask;
	
	/**
	 * 4 triggers sending pending invites and lets showCards fetch events, 5 blocks closeGroup, and
	 * closeGroup sets 6.
	 */
	public int state;
	public MapHost host;
	public SortableVector<Member> members;
	/**
	 * Set by SortTask and cleared by sortedMembers when it actually sorts.
	 */
	public boolean sortPending;
	public Comparator<Member> memberComparator;
	public SortableVector<Invite> pendingUpdates; //invites that still need to be sent
	public long version;
	
	public EventBus events;
	
	public Group()
	{
		StringUtils.enter("Group");
		groupId=null;
		state=0;
		members=new SortableVector<Member>(); 
		sortPending=false;
		memberComparator = new PoiEntry.PriorityComparatorImpl();
		pendingUpdates=new SortableVector<Invite>();
		version=0;
		events = new EventBus("Group");
	}
	
	@Override
	public void setStatus(int state)
	{ 
		// Setting the same state again does nothing. Every real change calls checkAllReady first,
		// and only then handles state 4.
		int previousState=this.state;
		if(state!=previousState){
			this.state=state;
			if(host!=null)((Session2)host).getGroupManager().checkAllReady();
			if(4==this.state&& host!=null){
				//figure out any pending invites to send
				GroupManager groupSync=((Session2)host).getGroupManager();
				StringUtils.touch(this);		
				Group group=this;	
				int size=pendingUpdates.size();
				boolean hackInvites=false;
				for(int i=0;i<size;i++){
					Invite invite=pendingUpdates.elementAt(i);
					// Only invites with status 0 get a job; each is first labelled with the
					// session's storage key.
					if(((ShareTarget)invite).status==0){ 
						((ShareTarget)invite).setLabel(((Session2)groupSync.host).storageKey);
						CreateInviteJob inviteJob = new CreateInviteJob(groupSync.host, group, (ShareTarget)invite);
						((BatchSyncManager)groupSync.queue).enqueue(inviteJob,false,true);
						}
					}
				// size is reused to hold the group manager's reference count for this group; the
				// job queue is flushed only when that count is non-zero.
				if((size=groupSync.groupRefs.count(group))!=0) hackInvites=true;
				if(hackInvites){
					((Session2)host).jobQueue.flush();
					}
				
				}
			}
	}
	
	@Override
	public void setTimestamp(long timestamp) { version=timestamp; }

	@Override
	public void setTitle(String name)
	{
		groupName=name;
	}
	
	@Override
	public void addCard(TicketStore member)
	{ 
		// A member with no owner needs a host, because the owner is looked up by the card's label
		// in usersByKey or created as a TicketSync. The owner is then registered if no user of
		// that name exists yet. A non-empty name then picks the ticket before code 16 is fired.
		String id=member.getLabel();
		members.addElement(member);
		Assignment assignemnt = member.getOwner();
		Session3 user=(Session3)assignemnt;
		if(user==null){
			Channel2 filtered=((Session2)host).getUserManager();
			user=(Session3)((UserManager)filtered).usersByKey.get(id);
			if(user==null){
				TicketSync created=new TicketSync();
				user=created;
				created.owner=id;
				((UserManager)filtered).addUser(user);
				}
			if(((UserManager)filtered).findUserByName(id)==null)((UserManager)filtered).registerUser(user);
			member.addEntry(user);
			}

		String name=((PoiEntry)member).name;
		if(!StringUtils.isEmpty(name))applyCardText(member,name);		
		onEvent(host,10,16, member);
	}

	@Override
	public void updateCard(TicketStore member, String name)
	{
		// Ticket absent with a name applies it; ticket present with no name clears it; ticket
		// present with a different name detaches this group's listener and applies the new one. An
		// unchanged name, or no ticket and no name, does nothing.
		ExpiringRecord ticket=(ExpiringRecord)member.getCursor();		       				
		if(ticket==null){
			if(name!=null){
				applyCardText(member,name);
				}
			}
		else{
			if(name==null){			
				applyCardText(member,null);				
				}
			else if(!name.equals(((PoiEntry)member).name)){
				member.getCursor().removeListener(listener);
				applyCardText(member,name);	
				}
			}
	}
	
	@Override
	public void removeCard(TicketStore member)
	{
		// The listener is detached before the owner, name and ticket are cleared, and code 32
		// fires only while a host is set.
		members.removeElement(member);
		EventSource ticket;
		ticket=member.getCursor();		       				
		if(ticket!=null){
			ticket.removeListener(listener);						
			}
		if(host!=null)onEvent(host,10,32, member);
		member.addEntry(null);
		((PoiEntry)member).name=null;
		member.updateTicketTime(null,0); //clear out ticket
		}
	
	@Override
	public MapHost getParent() { return host; }
	@Override
	public void setParent(MapHost host){
		// A new host gets a fresh listener. On detach, host is already null, so removeCard fires
		// no code-32 events here. Cards are taken from index 0 because each removeCard shrinks the
		// list.
		this.host=host;
		if(host!=null){
			StringUtils.touch(this);		
			Group group=this;			
			this.listener=new GroupListener(group);
			}
		else{
			while(members.size()>0){
				removeCard((TicketStore)members.elementAt(0));
				}
			this.listener=null;
			this.pendingTask=null;
			}
		}
	
	/**
	 * At most one SortTask is waiting at a time. While sortPending is set, nothing is posted,
	 * since a sort is already waiting for sortedMembers.
	 */
	public void scheduleSort()
	{
		if(host==null)return;
		if(pendingTask!=null||sortPending)return;
		{
			StringUtils.touch(this);		
			Group group=this;			
			pendingTask=new SortTask(group);
			((Session2)host).mainHandler.handler.post(pendingTask);
			}
		}
	@Override
	public int getState() { return state; }
	@Override
	public String getName() { return groupName; }
    
	@Override
	public Member findCard(String id)
	{
		// Linear search by label; an empty or null id, or a member with an empty label, never
		// matches.
		if(StringUtils.isEmpty(id))return null;
		int size=members.size();
		for(int i=0;i<size;i++){
			TicketStore m=(TicketStore)members.elementAt(i);				
			String memberId=m.getLabel();
			if(!StringUtils.isEmpty(memberId) && id.equals(memberId))return m;
			}
		return null;
		}
	@Override
	public void onCardsLoaded(SortableVector<TicketStore> serverList) 
	{
		// Works on a copy, so addCard growing members does not disturb the scan. For example,
		// local [A,B] and server [B,C] update B, add the server's C object itself, and remove A,
		// the one left in the copy. Every server label must be non-null.
		SortableVector<Member> memberList=new SortableVector<Member>(members); 
		int serverSize=serverList.size();
		for(int i=0;i<serverSize;i++){
			TicketStore serverMember=(TicketStore)serverList.elementAt(i);				
			String serverId=serverMember.getLabel();
			int memberSize=memberList.size();
			boolean found=false;
			for(int m=0;m<memberSize;m++){
				TicketStore member=(TicketStore)memberList.elementAt(m);				
				String memberId=member.getLabel();
				if(serverId.equals(memberId)){
					updateCard(member,((PoiEntry)serverMember).name);
					memberList.removeElementAt(m);
					found=true;
					break;
					}
				}
			if(!found){
				addCard(serverMember);
				}
			}
		int size=memberList.size();
		for(int i=0;i<size;i++){
			TicketStore member=(TicketStore)memberList.elementAt(i);
			removeCard(member);
			}
		}
	public void closeGroup(){
		// Skipped without a host or in state 5; state 6 is set before the manager removes the
		// group.
		if(host!=null&&5!=state){
			GroupManager groupSync=((Session2)host).getGroupManager();
			state = 6; 
			StringUtils.touch(this);
			Group group=this;
			((GroupManager)groupSync).removeGroup(group,true);
			}
		}
	/**
	 * Needs a host, and for non-null text an owner that is a TicketSync. An active owner takes the
	 * history manager's ticket with this tag. Otherwise a placeholder Ticket with this text as id
	 * and code is attached to the owner and watched by the group listener. Code 1024 fires only if
	 * the card already had a ticket, and code 512 fires after the new ticket time is set.
	 */
	public final void applyCardText(TicketStore card, String text)
	{
		ExpiringRecord ticket;
		if(text!=null){
			if (((TicketSync)card.getOwner()).active) { //ticket is in our database
				HistoryManager accountSync=((Session2)host).getHistoryManager();
				ticket=(ExpiringRecord)accountSync.getTicketByTag(text);
				}
			else{ //need to register and synch this ticket
				Ticket waiting=new Ticket(true);
				waiting.setStale(false);
				waiting.ticketId=text;
				waiting.code=text;
				waiting.setState(2);
				ticket=waiting;

				Assignment user=card.getOwner();
				((TicketSync)user).addTicket(waiting);
				waiting.addListener(listener);
				if(((Session2)host).refreshState()) ((Session2)host).jobQueue.flush();
				}
			}
		else{
			ticket=null;
			}
		if(card.getCursor()!=null)onEvent(host,10,1024,card);
		((PoiEntry)card).name=text;
		card.updateTicketTime(ticket,((Session2)host).getServerTime());
		scheduleSort();
		onEvent(host,10,512,card);
	}
	public static class GroupListener implements Event
	{
		public Group group;
		
		public GroupListener(Group group)
		{
			this.group=group;
		}
		
		@Override
		public void onEvent(EventSource source, int type, int code, Object note) 
		{
			// A code with bit 4 or bit 2 set schedules a sort; any other code is ignored.
			if ((code & 4) != 0) {
				group.scheduleSort();			
				}
			else if((code & 2) != 0){
				group.scheduleSort();
				}
			}
		}
		
	static public class SortTask implements Runnable
	{
	
		public Group group;
		
		public SortTask(Group group)
		{
			this.group=group;
		}
		
		@Override
		public void run() 
		{
			// pendingTask is cleared first, but a new post still waits until sortedMembers clears
			// sortPending.
			group.pendingTask=null;
			if (group.sortPending) return;
			group.sortPending = true;
			MapHost host=group.host;
			if(host!=null){
				StringUtils.touch(group);
				Group groupf=group;
				// Code 64 tells listeners the order is stale; the sort runs later, on their next
				// sortedMembers(true) call.
				group.onEvent(host,10,64,groupf); 
				}
			}
		
		}

	@Override
	public ItemCollection<Member> getMembers() { return sortedMembers(true); }
	@Override
	public long getId() { return version; }
	@Override
	public ItemCollection<Member> sortedMembers(boolean dedupe) 
	{
		// Sorts in place only when dedupe is true and a sort is pending, and returns the live
		// members vector.
		if(dedupe){
			if (sortPending) {
				sortPending = false;
				members.sort(memberComparator);
				}	
			}
		return members;
		}
	
	@Override
	public boolean addListener(Event handler) {	return events.addListener(handler); }
	@Override
	public ItemCollection<Event> getListeners() { return events.listeners; }
	@Override
	public void onEvent(EventSource source, int type, int code, Object data) { StringUtils.touch(this); events.dispatch(this,source,type,code,data);}
	@Override
	public void setProperty(long key, Object val) { events.values.put(key,val); }
	@Override
	public boolean removeListener(Event handler) {	return events.removeListener(handler); }
	@Override
	public String getGroupId() {return groupId; }
	/**
	 * The ticket the local user shares into this group, or null while the local user is no member.
	 */
	public app.core.Ticket getTicket()
	{
		if(host==null)return null;
		Assignment self=((Session2)host).getUserManager().localUser;
		for(int i=0;i<members.size();i++){
			Member m=members.elementAt(i);
			// Owners are compared by reference, and the first card owned by the local user wins.
			if(self!=null && m.getOwner()==self)return m.getCursor();
			}
		return null;
	}
	@Override
	public void writeTo(final RuleFilter obj, final int priority){
		// Empty or null fields are left out, and readFrom reads back the same two keys.
		if(!StringUtils.isEmpty(groupId))((JsonValue)obj).putString("id", groupId);
		if(!StringUtils.isEmpty(groupName))((JsonValue)obj).putString("nm", groupName);	
	}
	@Override
	public void readFrom(final RuleFilter obj){
		StringUtils.enter("id");	
		groupId=((JsonValue)obj).getString("id");
		groupName=((JsonValue)obj).getString("nm");	
	}
	/**
	 * The app shows the group (state is the group's new reference count): the events since the last
	 * ones applied are fetched, so joins and leaves reach the member list.
	 */
	@Override
	public void showCards(int state) {
		if(state>0 && 4==this.state && host!=null)
			((Session2)host).jobQueue.enqueue(new GroupEventsRequest(host,this),false,true);
	}
	@Override
	public void hideCards(int state) {
	}
	}
