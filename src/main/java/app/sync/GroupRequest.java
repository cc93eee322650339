package app.sync;

import app.core.Event;
import app.device.StringUtils;

/**
 * Fetches one group. A reply applies the group's state or removes the group locally.
 */
public class GroupRequest extends BaseRequest
{
public MapHost context;
public CardContainer group;
public String groupId;
public GroupResponse state;

public GroupRequest(MapHost context, CardContainer g)
	{
	this.context = context;
	this.group = g;
	this.groupId = this.group.getGroupId();
	this.state = new GroupResponse();
	this.request = state;
	}

@Override
public boolean isReady()
	{
	// Any title other than "ok" is treated as the group being gone, and false is returned.
	if (state.title.equals("ok"))
		{
		applyState(context, group, state);
		return true;
		}

	//the group is gone on the server, so drop it locally
	this.group.setStatus(1);
	GroupManager i1 = ((Session2)context).getGroupManager();
	CardContainer g = this.group;
	i1.removeGroup(g, true);

	Event removed = this.group;
	removed.onEvent(context, 10, 1, removed);
	return false;
	}

@Override
public boolean appendTo(StringBuilder wd)
	{
	wd.append("groups/");
	wd.append(StringUtils.urlEncode(groupId));
	return false;
	}

@Override
public void cancel()
	{
	state = new GroupResponse();
	this.request = state;
	}

public static void applyState(MapHost context, CardContainer g, GroupResponse data)
	{
	// A group no longer attached is left untouched, and no event is sent.
	if (g.getParent() == null) {return;}

	int flags = 0;
	if (2 == g.getState())
		{flags = 256;}
	// The stored timestamp is one past the server's, so 500 becomes 501.
	g.setTimestamp(data.timestamp + 1L);
	if (!StringUtils.isEmpty(data.name))
		{
		g.setTitle(data.name);
		flags |= 0x80000;
		}
	g.onCardsLoaded(data.data);
	g.setStatus(4);

	//nothing changed that listeners need to hear about
	if (0 == flags) {return;}

	g.onEvent(context, 10, flags, g);
	}
}
