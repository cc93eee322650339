package com.welriria.app;

import app.plist.Dictionary;
import app.plist.ObjectArray;
import app.plist.NumberValue;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.data.AppUtils;
import app.data.LocationTracker;
import app.data.Prefs;
import app.detail.SettingsFragment;
import app.map.GeoPoint;
import common.app.tracking.MapLocationListener;
import e.e.a.a.f0;
import e.e.a.a.i0;
import e.e.a.a.j0;
import e.e.a.a.s;
import e.e.a.a.t;
import e.e.a.a.v;
import e.e.a.a.z;
import app.location.api.m;
import app.device.c0;
import app.device.e0;
import app.device.h1;
import app.device.k1;
import app.device.o;
import app.device.q0;
import app.device.r0;
import app.device.t0;
import app.device.u;
import app.device.v0;
import app.device.x;
import app.sync.a2;
import app.sync.a8;
import app.sync.b;
import app.sync.c2;
import app.sync.c4;
import app.sync.c6;
import app.sync.d0;
import app.sync.d2;
import app.sync.d9;
import app.sync.e6;
import app.sync.e_2;
import app.sync.g0;
import app.sync.g6;
import app.sync.h4;
import app.sync.ia;
import app.sync.j4;
import app.sync.j7;
import app.sync.j8;
import app.sync.j9;
import app.sync.k6;
import app.sync.k7;
import app.sync.l0;
import app.sync.l1;
import app.sync.la;
import app.sync.n;
import app.sync.n0;
import app.sync.n1;
import app.sync.n6;
import app.sync.n8;
import app.sync.o4;
import app.sync.o9;
import app.sync.p1;
import app.sync.p5;
import app.sync.q;
import app.sync.r1;
import app.sync.r8;
import app.sync.r9;
import app.sync.t4;
import app.sync.t7;
import app.sync.u2;
import app.sync.w3;
import app.sync.x0;
import app.sync.y3;
import app.sync.y5;
import app.sync.y6;
import app.sync.y7;
import app.sync.z9;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Bridges one session to the app. It registers itself as the session's listener in start(), turns
 * session events into local broadcasts and keeps userList for the map client. Most methods cast
 * briroto without a null check, so they need start() to have run and stopGroups not to have
 * cleared it.
 */
public class BrirotoManager implements s {
	public static final String	syncedAction = TappedApp.packageName + ".GSynced";
	public static final String	groupsChangedAction = TappedApp.packageName + ".GGroupsChanged";
	public static final String	groupInvalidAction = TappedApp.packageName + ".GGroupInvalid";
	public static final String	groupMemberChangedAction = TappedApp.packageName + ".GGroupMemberChanged";
	public static final String	ticketChangedAction = TappedApp.packageName + ".GTicketChanged";
	public static final String smsSentAction = TappedApp.packageName + ".SMSSent";

	public static Fragment shareFragment = null;
	public static BrirotoManager instance = null;
	public static String productionKey = ((Dictionary) TappedApp.resort.resortData.map.get("briroto")).getString("androidProduction");

	static {
		Dictionary gProfile = (Dictionary) Prefs.getJsonValue("gProfile");
		if (null == gProfile) {
			gProfile = new Dictionary();
			gProfile.put("brirotoDuration", Integer.valueOf(4 * 60 * 60));  // expiration length in seconds
			gProfile.put("brirotoUpdateMode", Integer.valueOf(1));
			Prefs.setJsonValue("gProfile", gProfile);
		}
	}

	private static final String baseURL = "api.briroto.com";
	public String nickname;
	public String phone;
	public MapLocationListener client;
	public int duration;
	public int updateMode;
	public String trackingMessage;
	public String shareMessage;
	public boolean started;
	public z pendingRequest;
	public v briroto = null;
	public final Handler handler;
	public ArrayList<HashMap> userList;
	public BroadcastReceiver resultReceiver;

	/**
	 * Flag masks tested by the event handler. Its branches are else-if chains, so the first
	 * matching mask wins and the order of tests matters.
	 */
	private static final int updateSettings = 0x20;
	private static final int startGroups = 0x40;
	private static final int stopGroups = 0x80;
	private static final int userAdded = 0x100000;
	private static final int ticketReady = 0x200000;
	/**
	 * 0xf8000 spans bits 0x8000 to 0x80000, so it contains ticketWatched and ticketExpired.
	 */
	private static final int ticketDeltas = 0xf8000;
	private static final int ticketWatched = 0x8000; // only used with ticketDeltas
	private static final int ticketExpired = 0x10000; // only used with ticketDeltas
	/**
	 * 0x7900 is 0x4000 | 0x2000 | 0x1000 | 0x800 | 0x100, so it contains groupCreated, memberAdded
	 * and memberAccepted.
	 */
	private static final int groupDeltas = 0x7900;
	private static final int groupCreated = 0x100; // only used with groupDeltas
	/**
	 * 0x1f000 also contains memberAccepted (0x1000) and ticketWatched (0x8000).
	 */
	private static final int memberChanges = 0x1f000;
	private static final int memberAdded = 0x800; // only used with groupDeltas
	private static final int memberAccepted = 0x1000;
	/**
	 * This mask overlaps many bits, so its branch only acts when no earlier branch matched.
	 */
	private static final int ticketSync = 0x531f7fa;
	private static final int memberChange = 0x20000;

	/**
	 * new Handler() binds to the constructing thread's Looper, so this must run on a thread that
	 * has one.
	 */
	public BrirotoManager() {
		// two extra handlers are created but not kept
		new Handler();
		new Handler();
		handler = new Handler();
		userList = new ArrayList<HashMap>(10);
		resultReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// track the change of the preference settings
				if (SettingsFragment.settingsChangedAction.equals(intent.getAction())) {
					getInstance().applyLogSettings();

				} else if (LocationTracker.ACTION_LOGGING_CHANGED.equals(intent.getAction())) {
					refresh();

				} else if (smsSentAction.equals(intent.getAction())) {
					String request = intent.getStringExtra("request");
					// A "request" extra marks the SMS as a location request rather than a sent
					// ticket, which only changes the toast text.
					boolean send = (null != request);
					boolean critical = (Activity.RESULT_OK == getResultCode());
					String message = null;
					if (critical) {
						message = send ? "Briroto Requested via SMS" : "Briroto Sent via SMS";
					} else {
						message = send ? "Failed to Send Request" : "Failed to Send Briroto";
					}
					Toast.makeText(TappedApp.appContext, message, Toast.LENGTH_SHORT).show();
					((n6)pendingRequest).a(critical);
				}
			}
		};
	}

	/**
	 * Creates the singleton on first use and starts it with the application context. Later calls
	 * return the same instance, even after stopGroups has cleared its session.
	 */
	public static BrirotoManager getInstance() {
		if (instance == null) {
			instance = new BrirotoManager();
			instance.start(TappedApp.appContext);
		}
	
		return instance;
	}

	public void startTracking(boolean useCount) {
		v session = this.briroto;
		if (null != session) {
			// A non-zero result means tracking started. Without a session the method does nothing.
			started = (((p5)session).b(useCount) != 0);
	
			// Drops any earlier pending retry so at most one delayed refresh is queued.
			handler.removeCallbacksAndMessages(null);
			if (!started) {
				// not started yet: refresh again after a delay
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						refresh();
					}
				}, 4000L);
	
			} else {
				refresh();
			}
		}
	}
	
	/**
	 * Sharing is switched off only when it is not wanted and tracking has not started. In every
	 * other case it stays on.
	 */
	public void setSharingEnabled(boolean share) {
		w3 service = (w3)((p5)briroto).J;
		if (!share && !started) {
			service.a(false);

		} else {
			service.a(true);
		}
	}
	
	/**
	 * The sign is dropped and minutes are shown only when there are no whole days. Examples: 45
	 * gives "45 min", 120 gives "2 hr 0 min", 1500 (25 h) gives "1 day 1 hr", 1440 gives "1 day".
	 */
	public String formatMinutes(int minutes) {
		if (minutes < 0) { minutes = -minutes; }

		int hours = minutes / 60;
		if (0 != hours) { minutes %= 60; }

		int days = hours / 24;
		String duration = "";
		if (0 != days) {
			hours %= 24;
			if (1 == days) {
				duration += String.format("%d day", days);
			} else {
				duration += String.format("%d days", days);
			}
		}

		if (0 != hours) {
			if (0 < days) {
				duration += String.format(" %d hr", hours);
			} else {
				duration += String.format("%d hr", hours);
			}
		}

		if (0 == days) {
			if (0 < hours) {
				duration += String.format(" %d min", minutes);
			} else {
				duration += String.format("%d min", minutes);
			}
		}

		
		return duration;
	}
	
	public boolean sendTicket(String recipient) {
		// duration is in seconds and the ticket length is in milliseconds.
		f0 ticket = d.x.v.a(duration * 1000, null, null);
		z invite = n.a(7, null, recipient);
		((n6)invite).f = true;
		((r8)ticket).a(invite);
		
		// Returns whether the session accepted the ticket.
		return ((p5)briroto).a(ticket);
	}
	
	/**
	 * Uses the segment after the last '/'. A segment starting with '!' is sent as a ticket
	 * recipient, and any other id is opened under briroto.com. The segment must not be empty,
	 * because its first character is read directly.
	 */
	public void openLink(String url) {
		int index = url.lastIndexOf('/');
		if (index > 0) {
			String id = url.substring(index + 1);
			if ('!' == id.charAt(0)) {
				sendTicket(id);
			} else {
				url = String.format("https://%s/%s", "briroto.com", id);
				((p5)briroto).b(url, 0, null);
			}
		}
	}
	
	/**
	 * One map per group, in the order the group manager holds them.
	 */
	public ObjectArray getUsers() {
		x<e.e.a.a.w> members = ((y5)((p5)briroto).l()).b;
		ObjectArray list = new ObjectArray(members.size());
		for (e.e.a.a.w member : members) {
			Dictionary map = groupToMap(member);
			list.items.add(map);
		}
	
		return list;
	}
	
	public final void applyLogSettings() {
		la tracker = (la)((p5)briroto).e();

		// The first send is always immediate (shorter of latency and interval)
		tracker.a(0, 100);

		// pref_stoplogs must be 0 to 4 to index the table. For example, index 2 selects 20.
		int index = Prefs.getIntValue("pref_stoplogs");
		int[] stopLogs = { 0, 10, 20, 30, 40 };

		tracker.a(stopLogs[index], 100);
	}

	public final void refresh() {
		if (null == briroto) { return; }

		boolean sharing;
		// Mode 0 always shares. Any other mode, including -1 before a profile is applied, follows
		// bit 4 of the LocationTracker flags.
		if (0 == updateMode) {
			sharing = true;
		} else {
			LocationTracker tracker = LocationTracker.getInstance();
			sharing = (tracker.trackMode & 4) != 0;
		}
		setSharingEnabled(sharing);
	}

	public ObjectArray getTickets() {
		x<f0> tickets = ((g6)((p5)briroto).n()).c;
		ObjectArray list = new ObjectArray(tickets.size());
		for (f0 ticket : tickets) {
			Dictionary map = ticketToMap(ticket);
			list.items.add(map);
		}
		
		return list;
	}

	public final i0 getSelfUser() {
		return ((r9)((p5)briroto).z()).a_4;
	}

	/**
	 * Does nothing while a session exists, so a second call, such as from ServiceReceiver after
	 * getInstance(), is a no-op. The two receivers registered here are unregistered together in
	 * the stopGroups branch, so the pairs must stay matched.
	 */
	public void start(Context context) {

		if (null == briroto) {
			IntentFilter configFilter = new IntentFilter(SettingsFragment.settingsChangedAction);
			IntentFilter smsFilter = new IntentFilter(smsSentAction);
			TappedApp.localBroadcastManager.registerReceiver(resultReceiver, configFilter);
			TappedApp.appContext.registerReceiver(resultReceiver, smsFilter);

			// -1 until applyProfile loads the stored mode.
			updateMode = -1;
			started = false;
			pendingRequest = null;
	
			briroto = d.x.v.a(context, baseURL, productionKey);
			briroto.a(this);
	
			p5 session2 = (p5)briroto;
			// The one-time session setup runs only while the e0_2 flag is unset. It sets the flag
			// itself.
			if ( !session2.e0_2 ) {
				c0.a(session2);
				boolean initialize = !(c0.c(session2.a_4) || c0.c(session2.b_3));
	
				if (initialize) {
					session2.d0 = true;
					session2.e0_2 = true;
					session2.r = 0;
	
					// Init logging related stuff
					b.m.a.lock();
					// Only the first session to find the shared list null does the global logging
					// setup. Exceptions are swallowed here so the unlock below is still reached.
					try {
						boolean restart = b.l == null;
	
						if (restart) {
							b.l = new x<>();
						}
	
						b.l.addElement( session2 );
	
						if (restart) {
							w3 serv = (w3)session2.J;
							m settings = serv.p;
							c0.g("g.dbgLog");
							b.b_3 = (int)((d2)settings).d("g.dbgLog");
							b.c = (int)serv.m();
							b.d_4 = serv.p();
							b.h = serv.o();
							n.c = serv.k();
							b.n_2 = n.a(b.l, false);
							b.a( false, false );
						}
					} catch( Exception exception ) {
					}
					b.m.a.unlock();
	
					b.a( 1, "[Briroto.start]" );
					m savedState = ((w3)session2.J).j();

					// Create scheduler
					session2.S = new c6( session2.u );
					session2.T = new y6( session2.u );
					((y6)session2.T).a(2);
					((h1)session2.v_2).a( session2 );
	
					w3 service = (w3)session2.J;
					service.f = session2;
					if (service.h) {
						service.u();
					}
	
					n8 networkQueue = (n8)session2.w;
					networkQueue.a = session2;
					networkQueue.b_3 = ((p5)networkQueue.a).t();
					p5 owner = (p5)networkQueue.a;
					networkQueue.c = owner.J;
					String normalizedUrl = owner.a_4;
					c0.g("/v2/");
					networkQueue.j = normalizedUrl + "/v2/";
	
					r0 platform = ((p5)networkQueue.a).t;
					StringBuilder str = new StringBuilder( 512 ).append( "app=" ).append( c0.k( e0.b( platform.a ) ) ).append( "&ver=" ).append( e0.c( platform.a ) ).append( "&api=" ).append( 2 ).append( '.' ).append( 50 ).append( '.' ).append( 175 ).append( "&os=" ).append( "android" ).append( "&osver=" ).append( Build.VERSION.RELEASE ).append( "&device=" ).append( c0.k( c0.f( Build.MODEL ) ) ).append( "&build=" ).append( "api" ).append( "&tz=" );
	
					// Time zone offset as [-]hh:mm
					long diff = TimeZone.getDefault().getOffset( System.currentTimeMillis() ) / 1000;
					long minDiff = diff / 60L;
					long hourDiff = Math.abs( minDiff / 60L );
					minDiff = Math.abs( minDiff % 60L );
					if ( diff < 0L ) { str.append( '-' ); }
					if ( hourDiff < 10L ) { str.append( '0' ); }
					str.append( hourDiff ).append( ':' );
					if ( minDiff < 10L ) { str.append( '0' ); }
	
					// Finish off with the locale
					networkQueue.k = str.append( minDiff ).append( "&locale=" ).append( e0.b() ).append( "&region=" ).append( e0.g() ).toString();
	
					networkQueue.r = new n8.b(networkQueue.j());
					networkQueue.t = System.currentTimeMillis();
	
					// Potentially load previous credentials
					if (null != savedState) {
						d2 store = (d2)savedState;
						networkQueue.o = store.e("un");
						networkQueue.p = store.e("psw");
	
						if (!c0.a(store.e("key"), ((p5)networkQueue.a).b_3)) {
							d0 backend = networkQueue.c;
							((w3)backend).a(networkQueue.o, networkQueue.p);
							((w3)networkQueue.c).h();
						} else {
							networkQueue.q = ((w3)networkQueue.c).i();
						}
					}
	
					networkQueue.l = new j4();
					e_2 login = networkQueue.l;
					c0.a(networkQueue);
					((j4)login).b = networkQueue;
					((j4)networkQueue.l).a = networkQueue.a;

					// Init sms tracker
					j7 sms = (j7)session2.X;
					sms.a_4 = session2;
					p5 smsOwner = (p5)sms.a_4;
					if ( smsOwner.l ) {
						// Scan from the last stored SMS timestamp, at most 52 hours back
						m smsSettings = ((w3)smsOwner.J).p;
						c0.g("g.smsTs");
						// Takes the later of the stored timestamp and the 52-hour limit, so
						// messages already seen are not rescanned.
						long ts = Math.max( ((d2)smsSettings).d( "g.smsTs" ), ((p5)sms.a_4).y() - 187200000L );

						Context device = ((p5)sms.a_4).t.a;
						sms.b = new k1(device);
						u holder = sms.b;
						j7.a updates = sms.new a(sms.a_4, sms);
						k1 inbox = (k1)holder;
						inbox.b_3 = updates;
						if (inbox.c == null) {
							try {
								inbox.c = inbox.new b(null);
								IntentFilter receivedFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
								try {
									receivedFilter.setPriority(Integer.MAX_VALUE);
								} catch (Throwable e) {
									b.a(e, false);
								}
								inbox.a.registerReceiver(inbox.c, receivedFilter);
							} catch (Throwable e) {
								b.a(e, false);
							}
						}
						// Without READ_SMS the receiver stays registered but the inbox is not
						// scanned.
						if (r0.a(inbox.a, "android.permission.READ_SMS")) {

							// Run the actual inbox scan
							long largestTime = 0L;
							Cursor query = null;
							try {
								b.a( 1, "[SMSReceiver::scanSmsInbox] Scanning for all SMS messages since " + ts );
								query = inbox.a.getContentResolver().query(
									Uri.withAppendedPath(Uri.parse("content://sms"), "inbox"),
									new String[] { "address", "date", "body" }, "date > " + ts, null, "date ASC" );
								if ( null != query && query.moveToFirst() ) {
									do {
										String sender = query.getString( 0 );
										long time = query.getLong( 1 );
										String body = query.getString( 2 );
										if ( time > largestTime ) { largestTime = time; }
										o listener = inbox.b_3;
										if ( null != listener ) {
											((j7.a)listener).a( false, time, sender, body );
										}
									} while (query.moveToNext());
								}
							} catch( Throwable e ) {
								b.a( e, false );
							} finally {
								if ( null != query ) {
									try { query.close(); } catch( Throwable e ) {}
								}
							}

							// Update largest timestamp
							o listener = inbox.b_3;
							// The stored timestamp moves only when at least one message was read.
							if ( null != listener && 0L != largestTime ) {
								((j7.a)listener).a(inbox, largestTime);
							}
						}
					}

					la batt = (la)session2.D;
					batt.e_4 = session2;
					Context battDevice = ((p5)batt.e_4).t.a;
					batt.f = new q0(battDevice);
					e.e.a.d.i_2 provider = batt.f;
					c0.a(batt);
					((q0)provider).a(batt);
					((q0)batt.f).b();
					q0 monitor = (q0)batt.f;
					batt.a(monitor.d, monitor.e_4, monitor.f);

					((h4)session2.Q).a(session2);

					e6 handoff = (e6)session2.H;
					handoff.a = session2;
					Enumeration<String> keys = handoff.d.keys();
					while (keys.hasMoreElements()) {
						String key = keys.nextElement();
						handoff.d.get(key).b(handoff.a);
					}

					((j9)session2.b0).a(session2);
					((y3)session2.c0_2).a(session2);

					a8 a8Module = session2.N;
					if (a8Module != null) {
						a8Module.a(session2);
					}
					l0 l0Module = session2.K;
					if (l0Module != null) {
						((t4)l0Module).a(session2);
					}
					k7 worker = session2.O;
					if (worker != null) {
						worker.start();
					}
					z9 z9Module = session2.a0;
					if (z9Module != null) {
						z9Module.a(session2);
					}
					t7 t7Module = session2.P;
					if (t7Module != null) {
						t7Module.a(session2);
					}
					d9 d9Module = session2.x;
					if (d9Module != null) {
						d9Module.b(session2);
					}
					l1 l1Module = session2.F;
					if (l1Module != null) {
						((c2)l1Module).a(session2);
					}
					q qModule = session2.L;
					if (qModule != null) {
						((u2)qModule).a(session2);
					}
					n1 poiModule = session2.M;
					if (poiModule != null) {
						((y7)poiModule).a(session2);
					}
					session2.f();

					// The POI module is created only if the setting is on and none exists yet. It
					// is attached only while d0 is set.
					if (session2.e0_2) {
						m poiSettings = ((w3)session2.J).p;
						c0.g("g.pois");
						if (((d2)poiSettings).b("g.pois") && session2.M == null) {
							session2.M = new y7();
							if (session2.d0) {
								((y7)session2.M).a(session2);
							}
						}
					}

					v0 looper = session2.u;
					ia.c_2 task = new ia.c_2(session2);
					looper.a.post(task);
					if (((w3)session2.J).j) {
						session2.q();
					}

					g0 reporter = session2.Q;
					if (o4.d != null) {
						o4.e.a.lock();
						try {
							// An existing reporter is kept and never replaced.
							if (o4.d.b == null) {
								o4.d.b = reporter;
							}
						} catch (Exception e) {
							b.a(e, false);
						}
						o4.e.a.unlock();
					}

					((n8)session2.w).b();
					// 64 is the same bit as startGroups.
					session2.a(session2, 1, ((w3)session2.J).h ? 4194368 : 64, null);
				}
			}
	
			((p5)briroto).b(false);
	
			m settings = ((w3)((p5)briroto).J).p;
			c0.g("g.pGrAWa");
			((d2)settings).a("g.pGrAWa", true);
			((r9)((p5)briroto).z()).r = 1;
	
			// Needs briroto to be set, which it is at this point.
			applyLogSettings();
		}
	}

	/**
	 * Only users already in userList are updated, and the whole list is pushed to the client on
	 * each match. Returns false when there is no client or the user is not tracked.
	 */
	public final boolean updateUserLocation(i0 user) {
		if (client != null) {
			for (HashMap record : userList) {
				if (user.equals(record.get("brirotoUser"))) {
					GeoPoint point = new GeoPoint();
					e.e.a.c.e_2 location = ((o9)user).g;
					if (location != null) {
						point.x = location.o();
						point.y = location.n();
						record.put("brirotoLocationTime", ((a2)location).h);
					}
					// Without a location, the record gets a point with default coordinates and
					// keeps its previous time.
					record.put("brirotoUserLocation", point);
					client.userLocation(userList);
					return true;
				}
			}
		}
		return false;
	}

	public void validateLiveAccount() {
	}

	/**
	 * STARTED goes through getInstance(), which already starts a new instance, so the explicit
	 * start() is a no-op then.
	 */
	public static class ServiceReceiver extends BroadcastReceiver
	{
	    @Override
	    public void onReceive(Context context, Intent intent) {
			if ("com.briroto.android.hal.service.STARTED".equals(intent.getAction())) {
				BrirotoManager instance1 = BrirotoManager.getInstance();
				instance1.start(context);
	
			} else if ("com.briroto.android.hal.service.NOTIFICATION".equals(intent.getAction())) {
				// notifications are not handled
		    }
	    }
	}

	/**
	 * Adding 30000 ms rounds to the nearest minute: 150000 ms left gives 180000 / 60000 = 3. The
	 * cast to int comes before the division, so the remaining time must fit in an int, which is
	 * under about 24 days. A non-positive expiry gives 0.
	 */
	public int minutesRemaining(NumberValue expires) {
		long time = expires.value;
		if (time > 0L) {
			return (int) (time + 30000L - ((p5)briroto).y()) / 60000;
		}
		return 0;
	}

	@Override
	public void a(v source, int eventCode, int flags, Object payload) {
		if (1 == eventCode) {
			if (0 != (flags & updateSettings)) {
				// Store the updated values in Preferences...
				Dictionary gProfile = (Dictionary) Prefs.getJsonValue("gProfile");
				// The profile is only updated with a non-empty nickname, so an empty one keeps the
				// stored name.
				nickname = ((o9)getSelfUser()).c;
				if ( null != nickname && nickname.length() > 0 ) {
					gProfile.put("brirotoNickname", nickname);
				}
				BitmapDrawable drawable = (BitmapDrawable)((k6)((o9)getSelfUser()).e_4).d;
				if (null != drawable) {
					AppUtils.saveBitmap("brirotoAvatar", drawable.getBitmap());
				}
				Prefs.setJsonValue("gProfile", gProfile);
				applyProfile(gProfile);

			} else if (0 != (flags & startGroups)) {
				// Listens on the group manager and on its first group, so at least one group must
				// exist.
				p5 session = (p5)source;
				session.l().a(this);
				((y5)session.l()).b.elementAt(0).a(this);

			} else if (0 != (flags & stopGroups)) {
				p5 session = (p5)source;
				session.l().b(this);
				((y5)session.l()).b.elementAt(0).b(this);
				TappedApp.localBroadcastManager.unregisterReceiver(resultReceiver);
				TappedApp.appContext.unregisterReceiver(resultReceiver);
				// After this, briroto is null and the other methods must not be called until
				// start() creates a new session.
				briroto.b(this);
				briroto = null;

	       	} else if ( 0 != ( flags & userAdded ) ) {
	       		j0 request = (j0)payload;
	       		p5 session = (p5)source;
	       		if (session.d0) {
	       			((r9)session.z()).a(request);
	       		}
	       	} else if ( 0 != ( flags & ticketReady ) ) {
	       		// Clears a fresh ticket's message and destination before applying this app's
	       		// duration and message. Key 100 carries the message text.
	       		f0 ticket = ((j0)payload).i();
	       		String message = trackingMessage;
	       		int durationMs = duration * 1000;
	       		r8 request = (r8)ticket;
	       		if (!request.a_4 && request.b_3 && 64 != request.i) {
	       			request.s = null;
	       			request.t = null;
	       			request.a(0, 0L, 0L, 0, null);
	       			if (request.K != null) {
	       				c0.a(request);
	       				if (!c0.c(request.c)) {
	       					d9 sync = request.L;
	       					long now = sync.c.S();
	       					d2 changes = new d2(1);
	       					m messageNode = sync.a(now, 0L, "message", new d2());
	       					Vector nodes = changes.c;
	       					if (nodes != null) {
	       						nodes.addElement(messageNode);
	       					}
	       					m destinationNode = sync.a(now, 0L, "destination", new d2());
	       					Vector moreNodes = changes.c;
	       					if (moreNodes != null) {
	       						moreNodes.addElement(destinationNode);
	       					}
	       					if (changes.b() > 0) {
	       						p1 queue = sync.b_3;
	       						c4 update = new c4(sync.a_4, request.c, changes);
	       						((n8)queue).a(update, false, true);
	       					}
	       				}
	       				request.a(request.K, 4, 96, request);
	       				n0 owner = request.K;
	       				owner.a(owner, 1, 131072, request);
	       			}
	       		}
	       		request.a(durationMs, null, null);
	       		ticket.a(100L, message);
		       	((p5)source).a( ticket );

	       	} else if ( 0 != ( flags & ticketDeltas ) ) {
	       		if ( 0 != ( flags & ticketWatched ) ) {
	       			((f0)payload).a(this);
	       		} else if ( 0 != ( flags & ticketExpired ) ) {
	       			((f0)payload).b(this);
	       		}
	       		TappedApp.sendNoteBroadcast(ticketChangedAction, -1);

	       	} else if ( 0 != ( flags & groupDeltas ) ) {
	       		if ( 0 != ( flags & memberAdded ) ) {
	       			t user = (i0)payload;
	       			user.a(this);
					t ticket = ((o9)user).j;
					if (null != ticket) { ticket.a(this); }
	       		} else if ( 0 != ( flags & memberAccepted ) ) {
	       			t user = (i0)payload;
					t ticket = ((o9)user).j;
					if (null != ticket) { ticket.b(this); }
	       			user.b(this);
	       		}
	       		if ( 0 == (flags & groupCreated) ) {
	       			TappedApp.sendNoteBroadcast(groupMemberChangedAction, -1);
	       		}
			}
		} else if ( 3 == eventCode ) {
       		// Both bit 0x40 and bit 2 may act on one event. The bit 8 branch is tied to the bit 2
       		// test, so it runs only when bit 2 is clear.
       		if ( 0 != ( flags & 0x40 ) ) {
       			t ticket = ((o9)payload).j;
       			if (null != ticket) {
       				ticket.b(this);
       			}
       		}

       		if ( 0 != ( flags & 2 ) ) {
       			t ticket = ((o9)payload).j;
       			if (null != ticket) {
       				ticket.a(this);
       			}

	       	} else if ( 0 != ( flags & 8 ) ) {
	       		((f0)payload).b(this);
	       	}
       	} else if ( 4 == eventCode ) {
       		// If memberChanges bits are set without memberAccepted, nothing happens. The later
       		// memberChange and ticketSync branches are not tried.
       		if ( 0 != ( flags & memberChanges ) ) {
	       		if ( 0 != ( flags & memberAccepted ) ) {
		       		f0 ticket = (f0)payload;
		       		sendInvites( ticket );
	       		}
	       	} else if ( 0 != ( flags & memberChange ) ) {
	       		f0 ticket = (f0)payload;
	       		sendInvites( ticket );

	       	} else if ( 0 != ( flags & 0x10 ) ) {
       			TappedApp.sendNoteBroadcast(ticketChangedAction, -1);

	       	} else if ( 0 != ( flags & 0x80 ) ) {
	       		if (null != payload) {
	       			r8 ticket = (r8)payload;
	       			updateUserLocation(ticket.g());
	       		}
	       	} else if ( 0 != ( flags & ticketSync )) {
       			TappedApp.sendNoteBroadcast(ticketChangedAction, -1);
	       	}
       	} else if ( 9 == eventCode ) {
       		if ( 0 != ( flags & 0x20 ) ) {
		        TappedApp.sendNoteBroadcast(syncedAction, -1);

		    } else if ( 0 != ( flags & 4 ) ) {
				((e.e.a.a.w)payload).a(this);
		        TappedApp.sendNoteBroadcast(groupsChangedAction, -1);

		    } else if ( 0 != ( flags & 8 ) ) {
		    	e.e.a.a.w group = (e.e.a.a.w)payload;
				group.b(this);
		    	if (group.f() == 1 && ((g6)((p5)source).n()).b_3) {
		    		TappedApp.sendNoteBroadcast(groupInvalidAction, -1);
		    	}
		        TappedApp.sendNoteBroadcast(groupsChangedAction, -1);
		    }
       	} else if ( 10 == eventCode ) {
       		// Either bit 0x10 or 0x20 counts as a member change.
       		if ( 0 != ( flags & 0x30 ) ) {
       			TappedApp.sendNoteBroadcast(groupMemberChangedAction, -1);
       		} else if ( 0 != ( flags & 1 ) ) {
       			((e.e.a.a.w)payload).b(this);
       			TappedApp.sendNoteBroadcast(groupInvalidAction, -1);
       		}
	    }
	}
	
	public final Dictionary ticketToMap(f0 ticket) {
		Dictionary map = new Dictionary();

		String value = ((r8)ticket).c;
		if (value != null) {
			map.put("brirotoTicketID", value);
		}

		r8 record = (r8)ticket;
		map.put("brirotoTicketState", Integer.valueOf(record.i));
		value = record.s;
		if (value != null) {
			map.put("brirotoTicketMessage", value);
		}

		map.put("brirotoTicketExpires", Long.valueOf(record.p));
		map.put("brirotoTicketDuration", Long.valueOf(record.e()));
		value = record.d;
		if (value != null) {
			map.put("brirotoTicketCode", value);
		}

		// Watched, active and invite details are added only when a_4 is false. The invite array is
		// omitted when there are no invites.
		if (!record.a_4) {
			map.put("brirotoTicketWatched", Boolean.valueOf(record.k()));
			map.put("brirotoTicketActive", Boolean.valueOf(record.h()));

			x<z> invites = record.n;
			if (invites.size() > 0) {
				ObjectArray array = new ObjectArray(invites.size());
				for (Object element : invites) {
					Dictionary invmap = new Dictionary();
					n6 invite = (n6)element;
					value = invite.c;
					if (value != null) {
						invmap.put("brirotoInviteRecipient", value);
					}

					value = invite.d;
					if (value != null) {
						invmap.put("brirotoInviteAddress", value);
					}

					value = invite.j;
					if (value != null) {
						invmap.put("brirotoInviteURL", value);
					}

					value = invite.h;
					if (value != null) {
						invmap.put("brirotoInviteCode", value);
					}

					value = invite.r;
					if (value != null) {
						invmap.put("brirotoInviteMessage", value);
					}

					invmap.put("brirotoInviteLastViewed",
							Long.valueOf(invite.n));
					invmap.put("brirotoInviteState",
							Integer.valueOf(invite.k));
					invmap.put("brirotoInviteViewers",
							Integer.valueOf(invite.p));
					invmap.put("brirotoInviteType",
							Integer.valueOf(invite.a_4));
					array.items.add(invmap);
				}
				map.put("brirotoTicketInvites", array);
			}
		}

		return map;
	}

	public final Dictionary userToMap(i0 user) {
		String value;
		Dictionary map = new Dictionary();
		value = ((o9)user).b;
		if (value != null) {
			map.put("brirotoUserID", value);
		}

		o9 item = (o9)user;
		value = item.c;
		if (value != null) {
			map.put("brirotoNickname", value);
		}

		r1 ticket = item.j;
		if (null != ticket) {
			map.put("brirotoUserTicket", ticketToMap(ticket));
		}

		e.e.a.c.e_2 coords = item.g;
		if (coords != null) {
			map.put("brirotoUserUpdated", Long.valueOf(((a2)coords).h));
			// The string lists n() first, while updateUserLocation puts o() in x.
			map.put("brirotoUserLocation", String.format("{{%f},{%f}}",
					Double.valueOf(coords.n()),
					Double.valueOf(coords.o())));
		}

		return map;
	}

	public final Dictionary groupToMap(e.e.a.a.w group) {
		String value;
		Dictionary map = new Dictionary();
		boolean privateGroup = false;

		// A group with no name is treated as private.
		value = group.d();
		if (value == null || value.length() == 0) {
			privateGroup = true;
		}

		value = group.b();
		if (value != null) {
			map.put("brirotoGroupID", value);
		}

		value = group.d();
		if (value != null) {
			map.put("brirotoGroupName", value);
		}

		map.put("brirotoGroupState", Integer.valueOf(group.f()));
		Iterable members = group.g();
		if (((x)members).size() > 0) {
			ObjectArray array = new ObjectArray(((x)members).size());
			for (e.e.a.a.x element : (Iterable<e.e.a.a.x>)members) {
				i0 user = element.t();
				if (user != null) {
					value = ((o9)user).b;
					if (value != null) {
						// in a private group the local user is left out
						if (!privateGroup || !value.equals(((o9)getSelfUser()).b)) {
							// Members without a ticket are left out. userToMap runs twice for each
							// member that is kept.
							if (null != userToMap(user).map.get("brirotoUserTicket")) {
								Dictionary member = userToMap(user);
								array.items.add(member);
							}
						}
					}
				}
			}
			map.put("brirotoGroupMembers", array);
		}

		return map;
	}

	public void sendGroupInvite(String groupName, Context context) {
		String url = String.format("%s/glympser.html?%s=!%s", TappedApp.resort.resortData.getString("webURL"), TappedApp.resort.getAppKey(), groupName);
		String message = String.format("Tap the link to share your location at %s with the Briroto group \"%s\": %s",
				TappedApp.resort.getDisplayName(), groupName, url);
		Intent intent;
		if (TappedApp.isNoTelephony) {
			intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
			intent.putExtra(Intent.EXTRA_SUBJECT, String.format("Share your location at %s", TappedApp.resort.getDisplayName()));
			intent.putExtra(Intent.EXTRA_TEXT, message);
			intent.setType("text/plain");
		} else {
			intent = new Intent(Intent.ACTION_SEND, Uri.parse("smsto:"));
			intent.putExtra("sms_body", message);
			intent.setType("text/plain");
		}
		if (intent.resolveActivity(context.getPackageManager()) != null) {
			context.startActivity(intent);
		} else {
			TappedApp.showAlert(0, "Cannot Send Invitation", "No app is available.");
		}
	}
	
	/**
	 * data must hold brirotoInviteAddress, because its toString() is called without a check.
	 */
	public boolean resendInvite(Dictionary data) {
		f0 ticket = d.x.v.a(duration * 1000, null, null);

		String name = data.getString("brirotoInviteRecipient");
		String address = data.map.get("brirotoInviteAddress").toString();
		z invite = n.a(6, name, address);
		((r8)ticket).a(invite);
		ticket.a(100L, trackingMessage);
		
		return ((p5)briroto).a(ticket);
	}

	/**
	 * Keeps at most one record per user id, and a null id never matches. A record is added only
	 * when the session knows the user, and groups are activated first.
	 */
	public void addUser(String userId) {
		_found:
		{
			HashMap record = null;
			for (HashMap obj : userList) {
				if (userId != null && userId.equals(obj.get("brirotoUserID"))) {
					record = obj;
					break _found;
				}
			}

			if (null == record) {
				i0 user = ((r9)((p5)briroto).z()).b(userId);
				if (user != null) {
					setGroupsActive(true);
					record = new HashMap();
					record.put("brirotoUser", user);
					record.put("brirotoUserID", userId);
					o9 item = (o9)user;
					record.put("brirotoNickname", item.c);
					userList.add(record);
					updateUserLocation(user);
				}
			}
		}
	}
	
	/**
	 * When activating, no group is updated if the manager's d is null. The network queue is nudged
	 * with 5000 only for groups that reach state 1 and are not the manager's a. When deactivating,
	 * each group's a(group) is called until it returns 0 or less.
	 */
	public void setGroupsActive(boolean active) {
		int i = 0;
		if (active) {
			y5 manager = (y5)((p5)briroto).l();
			int size = manager.b.size();
			for (; i < size; ++i) {
				e.e.a.a.w group = manager.b.elementAt(i);
				if (manager.d == null) {
					continue;
				}
				int state = manager.c.a(group);
				((e.e.a.e.q0)group).a(state);
				if (1 != state || group == manager.a) {
					continue;
				}
				p1 queue = manager.e_4;
				if (queue != null) {
					((n8)queue).a(5000);
				}
			}
			((r9)((p5)briroto).z()).c();
		} else {
			y5 manager = (y5)((p5)briroto).l();
			int size = manager.b.size();
			for (; i < size; ++i) {
				e.e.a.a.w group = manager.b.elementAt(i);
				while (manager.a(group) > 0) {
				}
			}
			((r9)((p5)briroto).z()).a(true);
		}
	}

	/**
	 * The real ticket travels inside the recipient invite of a zero-length request ticket. Key 101
	 * "request" marks it, and sendInvites uses that mark to pick glympser.html.
	 */
	public void inviteUser(Dictionary data) {
		long length = duration * 1000;
		z invite = null;

		// Get the default briroto ticket...
		f0 ticket = d.x.v.a(length, null, null);

		// Create the invites, adding the user profile as recipient from whom the
		// invite is coming...
		z fromInvite = n.a(6, ((o9)getSelfUser()).c, phone);
		z toInvite = n.a(6, data.getString("brirotoInviteRecipient"), data.map.get("brirotoInviteAddress").toString());
		((r8)ticket).a(fromInvite);
		n6 requestInvite = (n6)toInvite;
		requestInvite.a(ticket);

		// generate the request
		t tkt = d.x.v.a(0L, null, null);
		((r8)tkt).a(requestInvite);
		tkt.a(100L, shareMessage);
		tkt.a(101L, "request");
		tkt.a(this);

		p5 s2 = (p5)briroto;
		// The request is sent directly only while d0 is set, with exactly one invite and request
		// state 1.
		if (s2.d0) {
			r8 request = (r8)tkt;
			Vector invites = request.n;
			if (null != invites && 1 == invites.size()) {
				invite = (z)invites.elementAt(0);
			}
			if (null != invite && 1 == request.i) {
				((n6)invite).a(s2.c);
				s2.v().a(invite);
				j8 cr = new j8(s2, (r1)tkt, (x0)invite);
				((n8)s2.w).a(cr, false, true);
			}
		}
	}

	public Dictionary getUserById(String groupId) {
		e.e.a.a.w user = ((y5)((p5)briroto).l()).a(groupId);
		return user != null ? groupToMap(user) : null;
	}

	public void applyProfile(Dictionary info)
	{
		if (null != info) {
			t0 avatar = null;
			Bitmap bm = AppUtils.loadBitmap("brirotoAvatar");
			if ( null != bm ) {
				BitmapDrawable dr = new BitmapDrawable( TappedApp.appContext.getResources(), bm );
				avatar = new t0( dr );
			}

			nickname = info.getString("brirotoNickname");
			phone = info.getString("brirotoPhone");
			i0 self = getSelfUser();
			((o9)self).b( nickname );
			((o9)getSelfUser()).a( avatar );

			// Both keys must exist in the profile; the static defaults provide them for a new
			// profile.
			duration = (int)((NumberValue)info.map.get("brirotoDuration")).value;
			updateMode = (int)((NumberValue)info.map.get("brirotoUpdateMode")).value;

			// Runs after updateMode is set so sharing follows the new mode.
			refresh();

			trackingMessage = String.format( "Tap the link to track %s's location at %s", nickname, TappedApp.resort.getDisplayName() );
			shareMessage = String.format( "Tap the link to share your location at %s with %s", TappedApp.resort.getDisplayName(), nickname );
		}
	}

	/**
	 * Only invites in state 3 are sent, and each is moved to state 2 first. shareFragment is
	 * consumed by the first send, so later invites in the same call report failure. Request code
	 * 10 is used for email and 20 for SMS.
	 */
	public final void sendInvites(f0 ticket) {
		Vector invites = ((r8)ticket).n;
		int size = invites.size();
		for (int i = 0; i < size; ++i) {
			n6 invite = (n6)invites.elementAt(i);
			if (3 != invite.k) { continue; }

			String address = invite.d;
			// Tickets marked with key 101 by inviteUser link to glympser.html, and all others to
			// briroto.html.
			String path = (null == ticket.a(101L)) ? "briroto.html" : "glympser.html";
			boolean sentSMS = true;
			String url = String.format("%s/%s?%s=%s", TappedApp.resort.resortData.getString("webURL"), path, TappedApp.resort.getAppKey(), invite.h);

			String message;
			message = String.format("%s: %s", ticket.a(100L), url);

			if ( 3 == invite.k ) {
				invite.k = 2;
			}

			if (TappedApp.isNoTelephony) {
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, String.format("Follow me at %s", TappedApp.resort.getDisplayName()));
				sendIntent.putExtra(Intent.EXTRA_TEXT, message);
				sendIntent.setType("plain/text");
				if (null != shareFragment) {
					Intent chooser = Intent.createChooser(sendIntent, "Send Briroto to " + nickname);
					if (chooser != null) {
						shareFragment.startActivityForResult(chooser, 10);
					} else {
						sentSMS = false;
					}
					shareFragment = null;
				} else {
					sentSMS = false;
				}
			} else {
				Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"+address));
				sendIntent.putExtra("sms_body", message);
				sendIntent.putExtra("exit_on_sent", true);
				if ( null != shareFragment ) {
					if (sendIntent.resolveActivity(TappedApp.appContext.getPackageManager()) == null) {
						sentSMS = false;
					}
					if (sentSMS) {
						shareFragment.startActivityForResult(sendIntent, 20);
					}
					shareFragment = null;
				} else {
					sentSMS = false;
				}
			}

			// Reports the send outcome for this invite, whether or not an app was launched.
			invite.a(sentSMS);
		}
	}
}
