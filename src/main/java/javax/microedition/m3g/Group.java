package javax.microedition.m3g;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A scene graph node that holds an unordered set of child nodes.
 */

public class Group extends Node
{
	/**
	 * The children, in the order handed to the native child array.
	 */
	private final Vector children = new Vector();

	Group(int subclassSize)
	{
		// Group keeps 8 bytes of its own native state; World adds its offset on top.
		super(8+subclassSize);

		synchronized (Graphics3D.class)
		{
			nInit(resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
		}
	}

	/**
	 * Creates a new, empty <code>Group</code>.
	 */
	public Group()
	{
		this(0);
	}

	/**
	 * This constructor does not lock Graphics3D.class itself, unlike the public one.
	 */
	Group(SectionInputStream sis, Loader ld, int subclassSize) throws IOException
	{
		// subclassSize lets a subclass reserve native bytes after the 8 that Group uses.
		super(sis, ld, 8+subclassSize);

		nInit(resource.handle, Graphics3D.getInstance().context.nativeResource.handle);

		// A missing child or a node that is not allowed as a child fails here, and the loader
		// reports it as an IOException.
		int count = Loader.readArrayLength(sis);
		// Children are added in file order, and that becomes their child index order.
		for (int i=0; i<count; i++) addChild((Node) ld.getObject(sis.readInt()));
	}

	private native void nInit(int resource, int context);

	/**
	 * Adds the given node to this group.
	 *
	 * @param child the node to add.
	 * @throws NullPointerException if child is null.
	 * @throws IllegalArgumentException if child is this group, a World, a node that already has a
	 * parent, or an ancestor of this group.
	 * @see #removeChild
	 */
	public void addChild(Node child)
	{
		synchronized (Graphics3D.class)
		{
			if (child == null) throw new NullPointerException("null child");
			// Every check comes before any state changes, so a refused child leaves both nodes
			// untouched.
			if (child.getFlag(256)) throw new IllegalArgumentException("World as child");
			if (child.parent != null) throw new IllegalArgumentException("child already has a parent");
			// The walk starts at this group, so adding the group to itself is refused as well.
			for (Node n = this; n != null; n = n.parent)
			{
				// Refusing an ancestor keeps the graph free of cycles.
				if (n == child) throw new IllegalArgumentException("child is this group or an ancestor");
			}

			// The Vector order is the order pushed to the native child array, so it fixes getChild
			// indices.
			children.addElement(child);
			// The parent is set only after all checks passed. A later addChild elsewhere is
			// refused until removeChild clears it.
			child.setParent(this);
			// The whole child list is sent again after each change.
			setChildren(children);
		}
	}

	/**
	 * Removes the given node from this group. A null node, or one that is not a child of this
	 * group, is ignored.
	 *
	 * @param child the node to remove.
	 * @see #addChild
	 */
	public void removeChild(Node child)
	{
		synchronized (Graphics3D.class)
		{
			// Only the first occurrence is removed. If the node is absent, neither the parent nor
			// the native list is touched.
			if (child == null || !children.removeElement(child)) return;

			child.setParent(null);
			setChildren(children);
		}
	}

	/**
	 * Returns the number of children of this group.
	 *
	 * @return the child count.
	 */
	public int getChildCount()
	{
		synchronized (Graphics3D.class)
		{
			return children.size();
		}
	}

	/**
	 * Returns the child with the given index.
	 *
	 * @param index the index of the child.
	 * @return the child node.
	 * @throws IndexOutOfBoundsException if index is negative or >= the child count.
	 */
	public Node getChild(int index)
	{
		synchronized (Graphics3D.class)
		{
			// Both negative and too-large indices throw this one exception.
			if (index < 0 || index >= children.size()) throw new IndexOutOfBoundsException("bad index");
			return (Node) children.elementAt(index);
		}
	}

	/**
	 * Picks the nearest Mesh below this group that the given ray hits. The ray is given in this
	 * group's coordinates; only descendants with picking enabled and a scope that shares a bit
	 * with <code>scope</code> are tested.
	 *
	 * @param scope the scope mask of the meshes to test.
	 * @param ox the X coordinate of the ray origin.
	 * @param oy the Y coordinate of the ray origin.
	 * @param oz the Z coordinate of the ray origin.
	 * @param dx the X component of the ray direction.
	 * @param dy the Y component of the ray direction.
	 * @param dz the Z component of the ray direction.
	 * @param ri the RayIntersection that receives the hit, or null.
	 * @return true if a mesh was hit.
	 * @throws IllegalArgumentException if the direction is zero.
	 */
	public boolean pick(int scope, float ox, float oy, float oz, float dx, float dy, float dz, RayIntersection ri)
	{
		synchronized (Graphics3D.class)
		{
			// Only an exact zero vector is refused; a tiny non-zero direction is accepted.
			if (dx == 0 && dy == 0 && dz == 0) throw new IllegalArgumentException("zero direction");

			// A handle of 0 tells the native side that no intersection details are wanted.
			int hit = nPick(resource.handle, scope, ox, oy, oz, dx, dy, dz, ri != null ? ri.resource.handle : 0, Graphics3D.getInstance().context.nativeResource.handle);
			// The native side returns the handle of the hit node, or 0 for no hit.
			if (hit == 0) return false;

			// The handle is mapped back to its Java node by a depth-first search of this subtree.
			if (ri != null) ri.intersected = findNode(this, hit);
			return true;
		}
	}

	private native int nPick(int resource, int scope, float ox, float oy, float oz, float dx, float dy, float dz, int rayIntersection, int context);

	/**
	 * Returns the node with the given native handle among node and its descendants, or null.
	 */
	private static Node findNode(Node node, int handle)
	{
		if (node.resource.handle == handle) return node;

		int count = node.getChildCount();
		for (int i=0; i<count; i++)
		{
			Node found = findNode(node.getChild(i), handle);
			if (found != null) return found;
		}
		return null;
	}

	Object3D createCopy()
	{
		// The references are moved only once the whole subtree is copied, so a node may refer to
		// any other node of the subtree.
		Hashtable map = new Hashtable();
		// The copy is a plain Group.
		Group copy = new Group();
		duplicateInto(copy, map);
		// Remapping runs only after every original has an entry in map.
		copy.remapReferences(map);
		return copy;
	}

	/**
	 * Copies the state of this group into target, duplicates each child into it and records every
	 * original and its copy, this group and target included, in map. The references of the copies
	 * still point at the originals until <code>remapReferences</code> runs.
	 */
	void duplicateInto(Group target, Hashtable map)
	{
		copyInto(target);
		map.put(this, target);

		int count = children.size();
		// Fresh copies have no parent, so addChild accepts them, and they keep the original child
		// order.
		for (int i=0; i<count; i++) target.addChild(duplicateNode((Node) children.elementAt(i), map));
	}

	/**
	 * Returns a copy of node and of everything below it, recording each original and its copy in
	 * map.
	 */
	private static Node duplicateNode(Node node, Hashtable map)
	{
		if (node instanceof Group)
		{
			// A nested group is copied recursively, so its whole subtree lands in the same map.
			Group copy = new Group();
			((Group) node).duplicateInto(copy, map);
			return copy;
		}

		Node copy;
		if (node instanceof SkinnedMesh)
		{
			// The skeleton goes through the same map, so references into it are moved as well.
			SkinnedMesh mesh = (SkinnedMesh) node;
			Group skeleton = new Group();
			// The skeleton is copied and mapped before the mesh, so the mesh copy can be given the
			// copied skeleton.
			mesh.getSkeleton().duplicateInto(skeleton, map);
			copy = (Node) mesh.duplicateWithSkeleton(skeleton);
		}
		else
		{
			copy = (Node) node.createCopy();
		}
		// Every copy is recorded, including skinned meshes, so later remapping can find it.
		map.put(node, copy);
		return copy;
	}

	void remapReferences(Hashtable mappings)
	{
		// This node's own references are remapped first. Each child then remaps itself and its
		// subtree.
		super.remapReferences(mappings);

		int count = children.size();
		for (int i=0; i<count; i++) ((Node) children.elementAt(i)).remapReferences(mappings);
	}
}
