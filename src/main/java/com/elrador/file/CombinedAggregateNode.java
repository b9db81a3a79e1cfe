package com.elrador.file;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.elrador.api.R;
import com.elrador.api.ZumoFileBase;
import com.elrador.api.ZumoIdentifiable;
import com.elrador.api.ZumoServer;
import com.elrador.api.parcelable.ZumoCombinedAggregate;
import com.elrador.constants.FileCategory;
import com.elrador.db.DBRow;
import com.elrador.db.Database;
import com.elrador.db.SQL;
import com.elrador.droid.ZumoDroid;
import com.elrador.droid.managers.ZumoManager;
import com.elrador.sync.SyncTask;
import com.elrador.sync.media.CombinedAggregateSyncTask;
import com.elrador.utils.TypeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Represents a node in our video tree hierarchy
 */
public class CombinedAggregateNode extends DBRow implements ZumoFileBase {
	private static final String TAG = CombinedAggregateNode.class.getSimpleName();
	/**
	 * This is the superroot of all video nodes. It is a virtual root node that
	 * doesn't exist on any Zumo server.
	 */
	private static CombinedAggregateNode superRoot;

	/**
	 * Super root id. Also, negative ids are not used by the DB so we can use
	 * this as a virtual id.
	 */
	private static final int SUPER_ROOT_ID = -5;
	/**
	 * Differs from the super root's row id, so isRoot() is false for the super root while its direct
	 * children are roots.
	 */
	private static final int SUPER_ROOT_PARENT_ID = -9;

	private String serverId;
	private long mediaId;
	private long fileId;
	private String fileName;
	private long fileSize;
	private long lastModified;
	private long lastFetched;
	private long parentId;
	private boolean isLeaf;
	private FileCategory category;
	private boolean fileCached;
	private boolean userDownloaded;

	private String relativePath;
	
	private static final String TABLE_NAME = "combined_aggr";

	/**
	 * Milliseconds. Non-empty children lists are refetched at most every 10 s.
	 */
	private static final int LIST_DELAY = 10 * 1000;

	/**
	 * The next getSuperRoot() call reloads the row or recreates it.
	 */
	public static synchronized void clearNodeCache() {
		superRoot = null;
	}

	public CombinedAggregateNode() {
		super();
		category = FileCategory.Other;
		// -1 marks a node with no file id; getByFileId returns null for it.
		fileId = -1;
	}

	/**
	 * Synchronized so concurrent callers cannot both create and save a super root. It is found by
	 * file id -5 with server "", the same values it is saved with.
	 */
	static synchronized public CombinedAggregateNode getSuperRoot() {
		if (superRoot == null) {
			superRoot = CombinedAggregateNode.getByFileId(SUPER_ROOT_ID, "");

		}

		if (superRoot == null) {
			superRoot = new CombinedAggregateNode();
			superRoot.setServerId("");
			superRoot.setMediaId(SUPER_ROOT_ID);
			superRoot.setFileId(SUPER_ROOT_ID);
			superRoot.setParentId(SUPER_ROOT_PARENT_ID);
			superRoot.setFileName(ZumoDroid.getAppContext().getResources().getString(R.string.videos_and_photos));
			superRoot.setLeaf(false);
			superRoot.save();

		}

		return superRoot;
	}

	static public CombinedAggregateNode getById(long id) {
		CombinedAggregateNode node;

		Database database = Database.getInstance();
		// Without a database this returns a blank unsaved node rather than null.
		if (database == null) {
			Log.w(TAG, "Cannot invoke getById() for non-existent database.");
			node = new CombinedAggregateNode();
		} else {
			node = database.getRecord(CombinedAggregateNode.class, SQL.COMBINED_AGGR_GET_BY_ID, id);
		}

		return node;
	}

	static public CombinedAggregateNode getByFile(ZumoIdentifiable file) {
		// A null file stands for the super root.
		if (file == null) {
			return getSuperRoot();
		} else {
			return CombinedAggregateNode.getByFileId(file.getFileId(), file.getServerId());
		}
	}

	/**
	 * This gets us the node given a file id.
	 * 
	 * @param fileId
	 *            file id of the node
	 * @param serverId
	 *            server of the node
	 * @return node representing the EXISTENT file (this method doesn't
	 *         create a new record in the DB)
	 */
	static public CombinedAggregateNode getByFileId(long fileId, String serverId) {
		CombinedAggregateNode node;

		Database database = Database.getInstance();
		if (database == null) {
			Log.w(TAG, "Cannot invoke getByRemoteId() for non-existent database.");
			node = new CombinedAggregateNode();
		} else if (fileId == -1) {
			node = null;
		} else {
			// A null server id is looked up as "", matching rows saved with an empty server id.
			if (serverId == null) {
				serverId = "";
			}

			node = (CombinedAggregateNode) database.getRecord(CombinedAggregateNode.class,
					SQL.COMBINED_AGGR_GET_BY_FILE_ID, fileId, serverId);
		}

		return node;
	}

	static public CombinedAggregateNode getByNodeId(long nodeId, String serverId) {
		CombinedAggregateNode node;

		Database database = Database.getInstance();
		if (database == null) {
			Log.w(TAG, "Cannot invoke getByNodeId() for non-existent database.");
			node = new CombinedAggregateNode();
		} else if (nodeId == -1) {
			node = null;
		} else {
			if (serverId == null) {
				serverId = "";
			}

			node = (CombinedAggregateNode) database.getRecord(CombinedAggregateNode.class,
					SQL.COMBINED_AGGR_GET_BY_NODE_ID, nodeId, serverId);
		}

		return node;
	}

	public long getFileId() {
		return this.fileId;
	}

	public void setFileId(long fileId) {
		this.fileId = fileId;
	}

	public String getServerId() {
		return serverId;
	}

	public void setServerId(String remoteServer) {
		serverId = remoteServer;
	}

	public long getMediaId() {
		return mediaId;
	}

	public void setMediaId(long metaId) {
		mediaId = metaId;
	}

	static public boolean isSuperRoot(ZumoCombinedAggregate nodeToCheck) {
		// Compares the file id only; the server id is ignored.
		return nodeToCheck.getFileId() == SUPER_ROOT_ID;
	}

	public boolean isSuperRoot() {
		return getFileId() == SUPER_ROOT_ID;
	}

	public boolean isRoot() {
		return getParentId() == getSuperRoot().getId();
	}

	public String getRelativePath() {
		return relativePath;
	}

	public void setRelativePath(String relativePath) {
		this.relativePath = relativePath;
	}

	public CombinedAggregateNode reload() {
		// The super root comes from the cache, not a fresh read.
		if (isSuperRoot()) {
			return getSuperRoot();
		}
		return CombinedAggregateNode.getByFileId(getFileId(), getServerId());
	}

	public long getParentId() {
		return parentId;
	}

	public void setParentId(long parentId) {
		this.parentId = parentId;
	}

	public long getLastFetched() {
		return lastFetched;
	}

	public void setLastFetched(long lastFetched) {
		this.lastFetched = lastFetched;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public long getLastModified() {
		return lastModified;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public boolean isFileCached() {
		return fileCached;
	}

	private void setFileCached(boolean fileCached) {
		this.fileCached = fileCached;
	}

	public boolean isUserDownloaded() {
		return userDownloaded;
	}

	private void setUserDownloaded(boolean userDownloaded) {
		this.userDownloaded = userDownloaded;
	}

	public FileCategory getCategory() {
		return category;
	}

	public void setCategory(FileCategory cat) {
		category = cat;
	}

	public boolean isNode() {
		return !isLeaf();
	}

	public boolean isLeaf() {
		return isLeaf;
	}

	public void setLeaf(boolean isLeaf) {
		this.isLeaf = isLeaf;
	}

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	@Override
	public ContentValues getValues() {
		return getValues(true);
	}
	
	/**
	 * Null or empty input becomes "" when returnEmpty is true, otherwise null.
	 */
	private String valueForString(String string, boolean returnEmpty) {
		boolean emptyString = StringUtils.isEmpty(string);
		
		if (emptyString && returnEmpty) {
			return "";
		}
		else if (emptyString) {
			return null;
		}

		return string;
	}

	public ContentValues getValues(boolean returnEmpty) {
		if (isSuperRoot()) {
			// Refreshing the name from resources on every save keeps the stored name in the
			// current language.
			setFileName(ZumoDroid.getAppContext().getResources().getString(R.string.videos_and_photos));
		}
		ContentValues values = new ContentValues();
		values.put("id", getId());
		values.put("metadata_id", getMediaId());
		values.put("file_id", getFileId());
		values.put("server_id", valueForString(getServerId(), returnEmpty));
		values.put("file_name", getFileName());
		values.put("last_fetched", getLastFetched());
		values.put("last_modified", getLastModified());
		values.put("size", getFileSize());
		values.put("parent_id", getParentId());
		values.put("relative_path", valueForString(getRelativePath(), returnEmpty));
		// Stored as an ordinal, so reordering FileCategory changes the meaning of existing rows.
		values.put("category", getCategory().ordinal());
		values.put("is_leaf", isLeaf());

		return values;
	}

	@Override
	protected void initFromCursor(Cursor cursor) {
		// Column order must match the SQL selects and differs from getValues: size comes before
		// last_modified, is_leaf before category, and last_fetched comes late.
		int index = 0;
		
		CombinedAggregateNode combinedNode = this;
		
		combinedNode.setId(cursor.getLong(index++));
		combinedNode.setMediaId(cursor.getLong(index++));
		combinedNode.setFileId(cursor.getLong(index++));

		combinedNode.setServerId(cursor.getString(index++));
		combinedNode.setFileName(cursor.getString(index++));

		combinedNode.setFileSize(cursor.getLong(index++));
		combinedNode.setLastModified(cursor.getLong(index++));
		
		combinedNode.setParentId(cursor.getLong(index++));
		
		combinedNode.setRelativePath(cursor.getString(index++));
		combinedNode.setLeaf(TypeUtils.getBooleanValue(cursor.getInt(index++)));
		combinedNode.setCategory(FileCategory.getFileType(cursor.getInt(index++)));
		combinedNode.setLastFetched(cursor.getLong(index++));
		combinedNode.setFileCached(TypeUtils.getBooleanValue(cursor.getInt(index++)));
		combinedNode.setUserDownloaded(TypeUtils.getBooleanValue(cursor.getInt(index++)));
	}
	
	public ZumoCombinedAggregate asZumoCombinedAggregate() {
		// False turns empty server id and relative path into null. The cache flags are added here
		// because getValues leaves them out.
		final ContentValues values = getValues(false);
		values.put("file_cached", isFileCached());
		values.put("user_downloaded", isUserDownloaded());
		
		return new ZumoCombinedAggregate(values);
	}

	@Override
	public String getDefaultWhereClause() {
		return "id=\"" + getId() + "\"";
	}

	@Override
	public int hashCode() {
		// Depends on the id alone, consistent with equals. Ids above 0x7FFFFFFF wrap to a smaller
		// int.
		return (int) (getId() % 0x7FFFFFFF);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof CombinedAggregateNode)) {
			return false;
		}

		return getId() == ((CombinedAggregateNode) o).getId();
	}

	public List<CombinedAggregateNode> getChildren() {
		return getChildren(false);
	}
	
	/**
	 * The filter applies only to the super root. The public getChildren() leaves out the nodes of
	 * offline servers.
	 */
	private List<CombinedAggregateNode> getChildren(boolean includeOfflineServers) {
		List<CombinedAggregateNode> children = getChildrenInternal();
		if (isSuperRoot() && !includeOfflineServers) {
			List<CombinedAggregateNode> mutableChildren;
			mutableChildren = new ArrayList<CombinedAggregateNode>(children);

			// Iterates over a copy so removing from children does not disturb the loop.
			for (CombinedAggregateNode mutableChild : mutableChildren) {
				ZumoServer server = ZumoManager.getInstance().getServerById(mutableChild.getServerId());
				if (!server.isOnline()) {
					children.remove(mutableChild);
				}
			}
		}

		return children;
	}
	
	private List<CombinedAggregateNode> getChildrenInternal() {
		List<CombinedAggregateNode> children;

		Database database = Database.getInstance();
		if (database == null) {
			Log.w(TAG, "Cannot invoke getChildren() for non-existent database.");
			children = Collections.emptyList();
		} else if (this.getId() == NO_ID) {
			// An id of NO_ID means the node has no stored row, so it has no children.
			children = Collections.emptyList();
		} else {
			children = database.getList(CombinedAggregateNode.class, SQL.COMBINED_AGGR_GET_CHILDREN, this.getId());
		}

		return children;
	}
	
	/**
	 * Returns -1 when there is no database. The super root counts by loading its full children
	 * list.
	 */
	public long getNumChildren() {
		final long numChildren;
		
		if(isSuperRoot()) {
			numChildren = getChildren().size();
		}
		else {
			Database database = Database.getInstance();
			if (database == null) {
				Log.w(TAG, "Cannot invoke getNumChildren() for non-existent database.");
				numChildren = -1;
			} else {
	
				numChildren = database.getRecord(Long.class, SQL.COMBINED_AGGR_GET_NUM_CHILDREN, this.getId());
			}
		}
		
		return numChildren;
	}
	
	public CombinedAggregateNode getChildByName(String fileName) {
		CombinedAggregateNode node;

		Database database = Database.getInstance();
		if (database == null) {
			Log.w(TAG, "Cannot invoke getChildByName() for non-existent database.");
			node = new CombinedAggregateNode();
		} else {
			node = database.getRecord(CombinedAggregateNode.class, SQL.COMBINED_AGGR_GET_CHILD_BY_NAME, this.getId(),
					fileName);
		}

		return node;
	}

	/**
	 * This gets the children as a list, sorted with nodes before leaves and
	 * then by path.
	 */
	public List<CombinedAggregateNode> getSortedChildren() {
		List<CombinedAggregateNode> nodes;
		nodes = getChildren();

		// Sorts in place: nodes before leaves, then by relativePath + "/" + name, ignoring case.
		Collections.sort(nodes, new Comparator<CombinedAggregateNode>() {
			public int compare(CombinedAggregateNode a, CombinedAggregateNode b) {
				String str1 = "";
				String str2 = "";

				if (a == null) {
					str1 = "";
				} else {
					str1 = a.getRelativePath() + "/" + a.getFileName();
				}

				if (b == null) {
					str2 = "";
				} else {
					str2 = b.getRelativePath() + "/" + b.getFileName();
				}

				if (a.isNode() && !b.isNode()) {
					return -1;
				} else if (!a.isNode() && b.isNode()) {
					return 1;
				} else {
					return str1.compareToIgnoreCase(str2);
				}
			}
		});

		return nodes;

	}

	public CombinedAggregateNode getParent() {
		// Top-level nodes saved with parent -1 have no parent; asking for it throws.
		if (getParentId() == -1) {
			throw new IllegalArgumentException("Parent doesn't exist for video node: " + getFileId());
		}
		return CombinedAggregateNode.getById(getParentId());
	}

	/**
	 * Check if we should update the children list (in other words, check if it has been
	 * more than ten seconds since the last fetch).
	 * 
	 * @param callbackHandler
	 * @return true if an update was enqueued.
	 */
	public boolean updateIfNecessary(SyncTask.SyncTaskListener callbackHandler) {
		long delay = LIST_DELAY;

		/*
		 * If there are no nodes, then we reduce the needed delay to 2ms.
		 */
		if (getNumChildren() == 0) {
			// With no children a refetch is due after only 2 ms, so empty lists are fetched almost
			// every time.
			delay = 2;
		}

		// A node never fetched has lastFetched 0 and is always due.
		if (System.currentTimeMillis() - this.getLastFetched() >= delay) {
			CombinedAggregateSyncTask task = new CombinedAggregateSyncTask(this, callbackHandler);
			task.enqueue();
			return true;
		}
		return false;
	}

	/**
	 * Updates the nodes from the server.
	 * 
	 * @param data
	 * @return The node updated from the server, or null if the node was
	 *         deleted.
	 */
	static public CombinedAggregateNode updateFromServer(ZumoCombinedAggregate data, long parentId) {
		long remoteId = data.getFileId();
		String serverId = data.getServerId();
		if (serverId == null) {
			serverId = "";
		}
		// Matching on file id and server id makes a re-sent node update its existing row instead
		// of adding one.
		CombinedAggregateNode node = CombinedAggregateNode.getByFileId(remoteId, serverId);
		// A deleted flag removes any stored row and returns null.
		if (data.isDeleted()) {
			if (node != null) {
				node.delete();
			}
			node = null;
		} else {
			if (node == null) {
				node = new CombinedAggregateNode();
			}

			node.setMediaId(data.getMediaId());
			node.setFileId(data.getFileId());
			node.setServerId(data.getServerId());
			node.setFileName(data.getFileName());
			node.setFileSize(data.getFileSize());
			node.setLastModified(data.getLastModified());

			if (parentId != -1) {
				node.setParentId(parentId);
			} else {
				node.setParentId(-1);
			}
			
			node.setRelativePath(data.getRelativePath());
			
			node.setLeaf(data.isLeaf());

			node.setCategory(data.getCategory());

			// lastFetched is left untouched by this update.
			node.save();
		}

		return node;
	}

	/**
	 * Process the children (video nodes) sent by the server.
	 */
	public void processChildren(List<ZumoCombinedAggregate> nodes, String sid) {
		// A null server id counts as "" when matching super-root children.
		if (sid == null) {
			sid = "";
		}
		/*
		 * This holds the list of processed nodes, so that we can remove children
		 * that aren't processed.
		 */
		Set<Long> processedNodes = new HashSet<Long>();

		/*
		 * All of the children in the DB for this specific parent. If children
		 * change file id, then this can fail us.
		 */
		List<CombinedAggregateNode> allChildren = getChildren(true);

		/*
		 * If we are in the super root, only children from the server we're
		 * processing are considered for deletion.
		 */
		if (this.isSuperRoot()) {
			List<CombinedAggregateNode> mutableChildren;
			mutableChildren = new ArrayList<CombinedAggregateNode>(allChildren);
			// Under the super root, only this server's children may be deleted, so one server's
			// sync leaves the others' nodes in place.
			for (CombinedAggregateNode mutableChild : mutableChildren) {
				if (!StringUtils.equals(mutableChild.getServerId(), sid)) {
					allChildren.remove(mutableChild);
				}
			}
		}

		// Now we iterate through the input list and create or update the nodes
		for (ZumoCombinedAggregate node : nodes) {
			processedNodes.add(node.getFileId());

			updateFromServer(node, this.getId());
		}

		// Deletion runs after all updates. allChildren was read before them, so nodes created in
		// this pass are never deleted.
		List<CombinedAggregateNode> nodesToDelete = new ArrayList<CombinedAggregateNode>();
		for (CombinedAggregateNode node : allChildren) {
			if (!processedNodes.contains(node.getFileId())) {
				nodesToDelete.add(node);
			}
		}

		// Now delete each file which hasn't been processed
		for (CombinedAggregateNode node : nodesToDelete) {
			node.delete();
		}
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder(super.toString());
		builder.append(" Name=");
		builder.append(getFileName());
		builder.append(", ServerId=");
		builder.append(getServerId());
		builder.append(", FileId=");
		builder.append(getFileId());
		return builder.toString();
	}
}
