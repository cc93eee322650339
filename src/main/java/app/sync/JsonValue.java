package app.sync;

import app.device.SortableVector;
import app.device.StringUtils;
import app.device.SynchronizedMap;
import app.location.api.Component;
import app.location.api.RuleFilter;
import java.util.Enumeration;

/**
 *  Holds a boolean, numeral, text, list, object or null.
 */
public class JsonValue implements RuleFilter
{
	//Const
	/** Constant value */
	private static final int ARRAY = 1;
	
	/** Constant value */
	private static final int OBJECT = 2;
	
	/** Constant value */
	private static final int FLOAT = 4;
	
	/** Constant value */
	private static final int LONG = 8;
	
	/** Constant value */
	private static final int BOOL = 16;
	
	/** Constant value */
	private static final int STRING = 32;
	
	/** Constant value */
	private static final int NULL = 64;
	
	//Members
	/** Cached hash */
	public HashCodeBuilder hashCache;
	
	/** Switch */
	public int type;
	
	/** Cache */
	public double  number;
	
	/** Cache */
	public long    integer;
	
	/** Array */
	public SortableVector<RuleFilter> elements;
	
	/** Object */
	public SynchronizedMap<String, RuleFilter> members;
	
	/** Cache */
	public String  text;
	
	/** Cache */
	public boolean flag;
	
	//Const
	/**
	 * Inits to a boolean JsonValue.
	 */
	public JsonValue(boolean b)
	{
		// Every constructor goes through JsonValue(int), which allocates elements only for ARRAY
		// and members only for OBJECT.
		this(JsonValue.BOOL);
		
		//Infer
		this.flag = b;
	}
	/**
	 * Inits to the given type.
	 */
	public JsonValue(int type)
	{
		//Init
		this.type = type;
		
		// The container fields double as type checks. On the wrong type, mutators do nothing and
		// getters return defaults.
		this.elements = JsonValue.ARRAY == type ? new SortableVector<RuleFilter>() : null;
		this.members = JsonValue.OBJECT == type ? new SynchronizedMap<String, RuleFilter>() : null;
	}
	/**
	 * Inits to a null JsonValue.
	 */
	public JsonValue()
	{
		// A null value keeps number as NaN, so getDouble on a null member returns NaN rather than
		// 0.0.
		this(JsonValue.NULL);
		
		//Infer
		this.number = Double.NaN;
	}
	/**
	 * Inits to a double JsonValue.
	 */
	public JsonValue(double d)
	{
		this(JsonValue.FLOAT);
		
		//Infer
		this.number = d;
		// The cast truncates toward zero, e.g. 2.9 gives 2 and -2.9 gives -2. NaN gives 0, and
		// out-of-range values clamp to the long limits.
		this.integer = (long)this.number;
	}
	/**
	 * Inits to a long JsonValue.
	 */
	public JsonValue(long l)
	{
		this(JsonValue.LONG);
		
		//Infer
		this.integer = l;
		// Above 2^53 the double loses precision, e.g. 9007199254740993 becomes 9007199254740992.
		this.number = this.integer;
	}
	/**
	 * Inits to a string JsonValue.
	 */
	public JsonValue(String str)
	{
		this(JsonValue.STRING);
		
		//Infer
		this.text = str;
	}
	
	//Getters
	/**
	 * Appends an element to the array.
	 */
	public void addElement(RuleFilter obj)
	{
		//Add
		if(this.elements == null)
			return;
		// On a non-array value the element is dropped without error.
		this.elements.addElement(obj);
	}
	/**
	 * Puts a member into the object.
	 */
	public void putValue(String key, RuleFilter value)
	{
		//Put
		if(this.members == null)
			return;
		this.members.put(key, value);
	}
	/**
	 * Removes a member from the object.
	 */
	public void removeKey(String key)
	{
		//Remove
		if(this.members == null)
			return;
		this.members.remove(key);
	}
	/**
	 * Removes an element from the array.
	 */
	public void removeElement(int idx)
	{
		//Remove
		if(this.elements == null)
			return;
		this.elements.removeElementAt(idx);
	}
	/**
	 * @return Whether the object has the given member
	 */
	public boolean hasKey(String value)
	{
		//Check
		if(this.members == null)
			return false;
		return this.members.containsKey(value);
	}
	/**
	 * @return Number of elements or members
	 */
	public int size()
	{
		//Check
		int len = 0;
		// Arrays report their element count, objects their member count, and all scalars 0.
		if(this.elements != null)
			len = this.elements.size();
		else if(this.members != null)
			len = this.members.size();
			
		return len;
	}
	/**
	 * @return Member keys, or null if not an object
	 */
	public Enumeration<String> keys()
	{
		//Check
		if(this.members == null)
			return null;
		return this.members.keys();
	}
	
	/**
	 * @return The key at this position of the members' enumeration, or null past the end or when
	 * not an object
	 */
	public String getKeyAt(int index)
	{
		Enumeration<String> names = keys();
		for (int i = 0; names != null && names.hasMoreElements(); i++) {
			String name = names.nextElement();
			if (i == index)
				return name;
		}
		return null;
	}

	/**
	 * @return Flag of the given member
	 */
	public boolean getBoolean(String key)
	{
		//Get
		if(this.members == null)
			return false;
		RuleFilter m = (RuleFilter)this.members.get(key);
		if(m == null)
			return false;
		// A missing member gives false. A present non-BOOL member gives its flag field, which only
		// the boolean constructor and clone set.
		return ((JsonValue)m).flag;
	}
	/**
	 * @return Text of the element at the given position
	 */
	public String getStringAt(int i)
	{
		//Get at position
		if(this.elements == null)
			return null;
		// An index at or past the end gives null.
		if(this.elements.size() > i)
			return ((JsonValue)this.elements.elementAt(i)).text;
		return null;
	}
	/**
	 * @return Text of the given member
	 */
	public String getString(String key)
	{
		//Get
		if(this.members == null)
			return null;
		RuleFilter m = (RuleFilter)this.members.get(key);
		if(m == null)
			return null;
		// A member that is not a STRING yields null.
		return ((JsonValue)m).text;
	}
	/**
	 * @return Element at the given position
	 */
	public RuleFilter getElement(int i)
	{
		//Get at position
		if(this.elements == null)
			return null;
		if(this.elements.size() > i)
			return (RuleFilter)this.elements.elementAt(i);
		return null;
	}
	/**
	 * @return Number of the given member
	 */
	public double getDouble(String key)
	{
		//Get
		if(this.members == null)
			return 0.0;
		RuleFilter m = (RuleFilter)this.members.get(key);
		if(m == null)
			return 0.0;
		// LONG members return their converted number, STRING and BOOL members 0.0, and NULL
		// members NaN.
		return ((JsonValue)m).number;
	}
	/**
	 * @return The given member
	 */
	public RuleFilter getElement(String key)
	{
		//Get
		if(this.members == null)
			return null;
		RuleFilter m = (RuleFilter)this.members.get(key);
		return m;
	}
	/**
	 * @return Integer of the given member
	 */
	public long getLong(String key)
	{
		//Get
		if(this.members == null)
			return 0L;
		RuleFilter m = (RuleFilter)this.members.get(key);
		if(m == null)
			return 0L;
		// FLOAT members return their truncated value.
		return ((JsonValue)m).integer;
	}
	
	//Commands
	/**
	 * Puts a string member.
	 */
	public void putString(String key, String value)
	{
		//Infer
		if(this.members == null)
			return;
		// Each put wraps the value in a new JsonValue and replaces any member already under that
		// key.
		this.members.put(key, new JsonValue(value));
	}
	/**
	 * Puts a double member.
	 */
	public void putDouble(String key, double value)
	{
		//Infer
		if(this.members == null)
			return;
		this.members.put(key, new JsonValue(value));
	}
	/**
	 * Puts a boolean member.
	 */
	public void putBoolean(String key, boolean value)
	{
		//Infer
		if(this.members == null)
			return;
		this.members.put(key, new JsonValue(value));
	}
	/**
	 * Puts a long member.
	 */
	public void putLong(String key, long value)
	{
		//Infer
		if(this.members == null)
			return;
		this.members.put(key, new JsonValue(value));
	}
	
	//Identity
	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object o) {
		// Equality requires the same type, so LONG 1 and FLOAT 1.0 are not equal.
		if(!(o instanceof JsonValue))
			return false;
		return this.accept((Component)o);
	}
	/**
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() 
	{
		//Check hash
		if(this.hashCache == null || this.elements != null || this.members != null)
		{
			//Hash contents
			this.hashCache = new HashCodeBuilder();
			// Scalar hashes are computed on the first call and then returned from hashCache;
			// arrays and objects are rehashed on every call since their contents can change.
			switch(this.type)
			{
			case JsonValue.NULL :
				this.hashCache.addInt(0);
				break;
				
			case JsonValue.BOOL :
				this.hashCache.addInt(this.flag ? 0 : 1);
				break;
				
			case JsonValue.STRING :
				this.hashCache.addString(this.text);
				break;
				
			case JsonValue.FLOAT :
				this.hashCache.addDouble(this.number);
				break;
				
			case JsonValue.LONG :
				this.hashCache.addLong(this.integer);
				break;
				
			case JsonValue.ARRAY :
				
				//Hash values
				int len = this.elements.size();
				for (int i = 0; i < len; i++) {
					this.hashCache.addInt(this.elements.elementAt(i).hashCode());
				}
				break;
				
			case JsonValue.OBJECT :
				
				//Hash values
				Enumeration<String> key = this.members.keys();
				// Object hashes fold in only the member values, in key enumeration order, and
				// ignore the keys.
				while(key.hasMoreElements())
				{
					//Get
					RuleFilter m = (RuleFilter)this.members.get(key.nextElement());
					this.hashCache.addInt(m.hashCode());
				}
				break;
				
			default :
				break;
			}
		}
		
		return this.hashCache.hash;
	}
	/**
	 * @see java.lang.Object#clone()
	 */
	@Override
	public RuleFilter clone()
	{
		//Init
		JsonValue ret = new JsonValue(this.type);
		// Scalar fields are copied directly, and the immutable text String is shared.
		ret.integer = this.integer;
		ret.flag = this.flag;
		ret.number = this.number;
		ret.text = this.text;
		
		switch(this.type)
		{
		case JsonValue.ARRAY :
			
			//Clone elements
			int len = this.elements.size();
			for (int i = 0; i < len; i++) {
				// Containers are deep-copied element by element, so changes to the copy's children
				// stay out of the original.
				ret.elements.addElement(((JsonValue)this.elements.elementAt(i)).clone());
			}
			break;
			
		case JsonValue.OBJECT :
			
			//Clone elements
			Enumeration<String> key = this.members.keys();
			while(key.hasMoreElements())
			{
				//Get
				String act = key.nextElement();
				JsonValue m = (JsonValue)this.members.get(act);
				ret.members.put(act, m.clone());
			}
			break;
			
		case JsonValue.BOOL :
		case JsonValue.FLOAT :
		case JsonValue.LONG :
		case JsonValue.NULL :
		case JsonValue.STRING :
		default :
			break;
		}
		
		return ret;
	}
	/**
	 * Compares type and contents with the given value.
	 */
	@Override
	public boolean accept(Component value)
	{
		//Check
		JsonValue v = (JsonValue)value;
		if(v == null)
			return false;
		if(this.type != v.type)
			return false;
		
		switch(this.type)
		{
		// An unknown type compares equal once the types match, the same as NULL.
		default :
		case JsonValue.NULL :
			return true;
			
		case JsonValue.BOOL :
			
			return this.flag == v.flag;
			
		case JsonValue.STRING :
			
			return StringUtils.equal(this.text, v.text);
			
		case JsonValue.FLOAT :
			
			// Uses ==, so NaN never equals NaN while 0.0 equals -0.0.
			return this.number == v.number;
			
		case JsonValue.LONG :
			
			return this.integer == v.integer;
			
		case JsonValue.ARRAY :
				
			//Check size
			int len = this.elements.size();
			if(len != v.elements.size())
				return false;
			for (int i = 0; i < len; i++)
			{
				// Arrays compare element by element in order.
				boolean eq = this.elements.elementAt(i).accept(v.elements.elementAt(i)); 
				if(!eq)
					return false;
			}
			break;
			
		case JsonValue.OBJECT :
			
			//Check size
			if(this.members.size() != v.members.size())
				return false;
			Enumeration<String> key = this.members.keys();
			while(key.hasMoreElements())
			{
				//Get
				String act = key.nextElement();
				RuleFilter m = (RuleFilter)this.members.get(act);
				RuleFilter o = (RuleFilter)v.members.get(act);
				// Objects match when sizes agree and every key here maps to an equal value there.
				// Key order does not matter.
				if(o == null || !m.accept((Component)o))
					return false;
			}
			break;
		}
		return true;
	}
}
