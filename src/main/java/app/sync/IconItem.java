package app.sync;

import app.device.StringUtils;
import app.location.api.Component;
import app.location.api.RuleFilter;
import app.core.Iconic;

/**
 *  Is an item that caches its
 *  icon state.
 */
public class IconItem implements Iconic
{
	//Members
	/** Backing resource */
	public ImageRequest icon;
	
	/** Item ID */
	public String itemId;
	
	/** Item name */
	public String itemName;
	
	//Const
	/** 
	 * Inits to idle state.
	 */
	public IconItem()
	{
		//Init source
		this.icon = new ImageRequest();
	}
	
	//Getters
	/**
	 * Compares ID, name and icon key.
	 */
	@Override
	public boolean sameItem(Component o)
	{
		//Check
		IconItem c = (IconItem)o;
		// o must be an IconItem or null, and null gives false.
		if(c == null)
			return false;
		if(!StringUtils.equal(this.itemId, c.itemId))
			return false;
		if(!StringUtils.equal(this.itemName, c.itemName))
			return false;
		
		//Check icon
		if(this.icon == null)
		{
			// Two missing icons count as equal. Otherwise only the icon keys are compared.
			if(c.icon != null)
				return false;
		}
		else
		{
			if(c.icon == null)
				return false;
			// Both icons must be ImageRequest instances for the key comparison.
			if(!StringUtils.equal(this.icon.key, c.icon.key))
				return false;
		}
		
		return true;
	}
	/**
	 * @see app.core.Iconic#getIcon()
	 */
	@Override
	public ImageRequest getIcon() {
		return this.icon;
	}
	
	//Const
	/** 
	 * Inits to the given fields.
	 */
	public IconItem(String productId, String definition, String iconKey)
	{
		//Init
		this.itemId = productId;
		this.itemName = definition;
		// Both constructors create an ImageRequest, which writeTo and readFrom rely on when
		// casting icon.
		this.icon = new ImageRequest(iconKey, null);
	}
	
	//Setters
	/**
	 * Writes the fields into a json value.
	 */
	@Override
	public void writeTo(RuleFilter params, int flags)
	{
		if(!StringUtils.isEmpty(this.itemId))
			((JsonValue)params).putString("id", this.itemId);
		if(!StringUtils.isEmpty(this.itemName))
			((JsonValue)params).putString("name", this.itemName);
		
		//Write icon
		String key = ((ImageRequest)this.icon).key;
		// Empty fields are skipped, so readFrom later gets null for them.
		if(!StringUtils.isEmpty(key))
			((JsonValue)params).putString("icon", key);
	}
	/**
	 * Sets the fields from a json value.
	 */
	@Override
	public void readFrom(RuleFilter params)
	{
		StringUtils.checkKey("id");
		this.itemId = ((JsonValue)params).getString("id");
		this.itemName = ((JsonValue)params).getString("name");
		((ImageRequest)this.icon).key = ((JsonValue)params).getString("icon");
	}
}
