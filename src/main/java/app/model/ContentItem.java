package app.model;

import java.util.List;

/**
 * This class specifies a content item used to convey information about an entity.
 */
public class ContentItem {

	/**
	 * All fields are public, so the accessors add no checks. Every reference field is null and
	 * position is 0 until set.
	 */
	public String uri;
	public int position;
	/**
	 * Children and attributes are raw lists held by reference. The getters return the stored list
	 * itself, so changes made by a caller show in this item.
	 */
	public List children;
	public List attributes;
	public String path;
	public String name;
	public String parentId;
	public ItemInfo.ItemDetails type;
	public String description;

	/**
	 * This gets the children of the item.
	 *
	 * @param : None
	 * @return: The list of the children.
	 */
	public List getChildren() {
		return this.children;
	}

	/**
	 * This gets the path of the item.
	 *
	 * @param : None
	 * @return: The path.
	 */
	public String getPath() {
		return this.path;
	}

	/**
	 * This gets the name of the item.
	 *
	 * @param : None
	 * @return: The name.
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * This gets the parent id of the item.
	 *
	 * @param : None
	 * @return: The parent id.
	 */
	public String getParentId() {
		return this.parentId;
	}

	/**
	 * This gets the Uri of the item.
	 *
	 * @param : None
	 * @return: The Uri.
	 */
	public String getUri() {
		return this.uri;
	}

	/**
	 * This gets the list of attributes.
	 *
	 * @param : None
	 * @return: The list of attributes.
	 */
	public List getAttributes() {
		return this.attributes;
	}

	/**
	 * This gets the type of the CD object.
	 *
	 * @param : None
	 * @return: The type of the CD object.
	 */
	public ItemInfo.ItemDetails getType() {
		return this.type;
	}

	/**
	 * This gets the index position of the item.
	 *
	 * @param : None
	 * @return: The index position of the item.
	 */
	public int getPosition() {
		return this.position;
	}

	/**
	 * This gets the description of the item.
	 *
	 * @param : None
	 * @return: The description of the item.
	 */
	public String getDescription() {
		return this.description;
	}

	/**
	 * This sets the children of the item.
	 *
	 * @param children - The children of the item.
	 * @return: None
	 */
	public void setChildren(List children) {
		this.children = children;
	}

	/**
	 * This sets the path of the item.
	 *
	 * @param path - The path of the item.
	 * @return: None
	 */
	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * This sets the name of the item.
	 *
	 * @param name - The name of the item.
	 * @return: None
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * This sets the parent id of the item.
	 *
	 * @param parentId - The parentId of the item.
	 * @return: None
	 */
	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	/**
	 * This sets the Uri of the item.
	 *
	 * @param uri - The Uri of the item.
	 * @return: None
	 */
	public void setUri(String uri) {
		this.uri = uri;
	}

	/**
	 * This sets the attributes of the item.
	 *
	 * @param attributes - The attributes of the item.
	 * @return: None
	 */
	public void setAttributes(List attributes) {
		this.attributes = attributes;
	}

	/**
	 * This sets the type of the item.
	 *
	 * @param type - specifies the item's type.
	 * @return: None
	 */
	public void setType(ItemInfo.ItemDetails type) {
		this.type = type;
	}

	/**
	 * This sets the position of the item.
	 *
	 * @param position - The item's index position.
	 * @return: None
	 */
	public void setPosition(int position) {
		this.position = position;
	}

	/**
	 * This sets the description of the item.
	 *
	 * @param description - The item's description.
	 * @return: None
	 */
	public void setDescription(String description) {
		this.description = description;
	}

}
