/*
 * Keeps the track list of one folder, the selected track and its display fields, and stores each
 * track's playback position and state in a .zPlayer.dat file in that folder. Loading goes through
 * loadPlayList, which sets rootFolder, scans the folder and merges saved entries with the entries
 * found there; removeContent and setCurrentIndex later resolve names against that rootFolder. The
 * setters for position, status and completion change the live TrackItem and also queue MediaSource
 * records in pendingUpdates. scheduleSave hands a copy of the model, queue included, to
 * TaskQueueThread, while saveToFolder merges values from the existing file, replays the queue and
 * writes the list back as XML. Observers are notified after changes to the selection or to track
 * state.
 */
package jp.velvofen.zplayer;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Build;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Observable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import jp.velvofen.bean.ObservableString;
import jp.velvofen.bean.PathUtils;

public class PlayListModel extends Observable {
	/** Taken by whoever reads or writes a folder's .zPlayer.dat. */
	static final Object DATA_FILE_LOCK = new Object();

	/**
	 * Starts with no selection and an empty filename and title; rootFolder stays null until a load
	 * method runs.
	 */
	public PlayListModel() {	
		contents = new ObservableTrackList(); 
		currentFilename = new ObservableString();
		currentTitle = new ObservableString();
		currentAlbum = new ObservableString();
		currentArtist = new ObservableString();
		currentIndex = -1;
		currentFilename.setValue("");
		currentTitle.setValue("");
		rootFolder = null;
	}	
	
	/**
	 * -1 means no track is selected; any other value is used directly as an index into contents,
	 * so the methods that read it assume it is in range.
	 */
	private int currentIndex = -1;
	
	/**
	 * Ordered list shown to the user; contentsByFilename indexes the same TrackItem objects by
	 * name, so the two must change together.
	 */
	private ObservableTrackList contents;
	private ObservableString currentFilename;
	private ObservableString currentTitle;
	private ObservableString currentAlbum;
	private ObservableString currentArtist;	
	/**
	 * Folder the list was loaded from; every load method assigns it first, and removeContent and
	 * lazy metadata loading resolve file names against it, so they need a load to have run.
	 */
	private android.support.v4.f.a rootFolder;
	/**
	 * Builds a snapshot: tracks are copied one by one through TrackItem.copy and the name index is
	 * rebuilt over the copies, while rootFolder is shared by reference. The queued updates are
	 * added to the copy's own list, so replacing or clearing the live queue afterwards leaves the
	 * snapshot's list as it was.
	 */
	public PlayListModel copy() {
		PlayListModel instance = new PlayListModel();
		for (TrackItem c : getContents().getTracks()) {
			TrackItem item = c.copy();
			instance.contents.getTracks().add(item);
			instance.contentsByFilename.put(item.getFileName(), item);
		}
		instance.currentFilename.setValue(this.currentFilename.getValue());
		instance.currentTitle.setValue(this.currentTitle.getValue());
		instance.rootFolder = this.rootFolder;
		instance.currentIndex = this.currentIndex;
		instance.pendingUpdates.addAll(this.pendingUpdates);
		return instance;
	}
		
	/**
	 * Lookup from file name to the same TrackItem held in contents; when a name is put twice, only
	 * the last item is kept.
	 */
	private Map<String, TrackItem> contentsByFilename = new HashMap<String, TrackItem>();
			
	public TrackItem findContent(String filename) {
		return contentsByFilename.get(filename);
	}

	/**
	 * Position and state changes made since the last scheduleSave, in the order they happened;
	 * applyPendingUpdates replays them onto the list before it is written.
	 */
	private LinkedList<MediaSource> pendingUpdates = new LinkedList<MediaSource>();

	/**
	 * Returns a fresh adapter on each call. The ".." entry is added before sorting, so it stays on
	 * top; folder items are kept only when hasParent is true, and files are always kept.
	 */
	public FileListAdapter buildContentList(Context context, boolean hasParent, boolean orderByFilename) {
		FileListAdapter result = new FileListAdapter(context);
		if (hasParent) {
			result.add(new TrackItem("..", 0, "NOPLAY", true));		
		}
		
		List<TrackItem> items = new ArrayList<TrackItem>();		
		for (TrackItem item : getContents().getTracks()) {
			if (item.isFolder()) {
				if (hasParent) {
					items.add(item);
				}				
			} else {
				items.add(item);
			}
		}
		
    	if (orderByFilename) {
    		Collections.sort(items, contentComparator);
    	}				
		for (TrackItem item : items) {
			result.add(item);
		}
		return result;
	}
	
	/**
	 * Puts folders ahead of files, then orders by String.compareTo on the file name, which is
	 * case-sensitive: "B.mp3" sorts before "a.mp3" because 'B' is 66 and 'a' is 97. A null
	 * argument on the left sorts first.
	 */
	Comparator<TrackItem> contentComparator = new Comparator() {
		public int compareItems(TrackItem a, TrackItem b) {
			if (a == null) {
				return -1;
			} else if (b == null) {
				return 1;
			} else {
				
				if (!a.isFolder() && b.isFolder()) {
					return 1;
				} else if (a.isFolder() && !b.isFolder()) {
					return -1;
				} else {
					return a.getFileName().compareTo(b.getFileName());		
				}		
			}
		}
		// Raw Comparator bridge; an element that is not a TrackItem throws ClassCastException
		// here.
		@Override
		public int compare(Object lhs, Object rhs) {
			return compareItems((TrackItem)lhs, (TrackItem)rhs);
		}
	};
	
	public ObservableTrackList getContents() {
		return contents;
	}

	/**
	 * The snapshot carries the queued updates, so the live model starts a new empty queue and
	 * edits made after this call go into the next save.
	 */
	public void scheduleSave(Context context) {
		TaskQueueThread.getInstance().enqueue(new TaskQueueThread.QueuedTask(context, copy()));
		this.pendingUpdates = new LinkedList<MediaSource>();		
	}
	
	public String getCurrentFilename() {
		return currentFilename.getValue();
	}
	
	public ObservableString getCurrentFilenameHolder() {
		return currentFilename;
	}	
	
	public String getCurrentTitle() {
		return currentTitle.getValue(); 
	}
	
	public ObservableString getCurrentTitleHolder() {
		return currentTitle;
	}	
	public android.support.v4.f.a getRootFolder() {
		return rootFolder;
	}	
	
	public int getCurrentIndex() {
		return currentIndex;
	}	
	
	/**
	 * Selecting a track loads its tag data on first use and copies the file name, title, artist
	 * and album into the observable holders; -1 or an index past the end clears all four.
	 * Observers are notified on every call, even when the index is unchanged.
	 */
	public void setCurrentIndex(Context context, int index) {	
		DebugLog.debug("PlayListModel#setCurrentContent");
		this.currentIndex = index;		
		if (index == -1) {
			this.currentFilename.setValue("");
			this.currentTitle.setValue("");	
			this.currentArtist.setValue("");
			this.currentAlbum.setValue("");
			setCurrentPosition(context, 0);
		} else if (index < contents.getTracks().size()) {				
			TrackItem item = contents.getTracks().get(index);
			DebugLog.debug("Filename:" + item.getFileName());
			// Metadata is read lazily, once per item, because it needs the media file itself;
			// loadMetadata returns the same item it was given.
			if (!item.isMetadataLoaded()) {
				item = loadMetadata(context, this.getRootFolder(), item);
			}
			this.currentFilename.setValue(item.getFileName());
			this.currentTitle.setValue(item.getTitle());
			this.currentArtist.setValue(item.getArtist());
			this.currentAlbum.setValue(item.getAlbum());			
		} else {
			this.currentFilename.setValue("");
			this.currentTitle.setValue("");	
			this.currentArtist.setValue("");
			this.currentAlbum.setValue("");
			setCurrentPosition(context, 0);
		}
		setChanged();
		notifyObservers();
	}

	/**
	 * Both this and isCurrentFolder assume that currentIndex is -1 or a valid index.
	 */
	public boolean isCurrentCompleted() {
		if (currentIndex == -1) {
			return false; 
		}
		TrackItem item = getContents().getTracks().get(currentIndex);
		return item.isCompleted();
	}
	
	public boolean isCurrentFolder() {
		if (currentIndex == -1) {
			return false;
		}
		TrackItem item = getContents().getTracks().get(currentIndex);
		return item.isFolder();
	}	
	
	/**
	 * Runs the full merge, replay and write of saveToDataFile on the caller's thread.
	 */
	public void saveToFolder(Context context, android.support.v4.f.a directory) {
		saveToDataFile(context, directory);
	}
	
	/**
	 * Removing a track shifts the indexes of later tracks, so the current file name is captured
	 * first and searched for again at the end. Example: with a, b and c and c selected at 2,
	 * removing a leaves c at 1 and currentIndex becomes 1; removing the selected track clears the
	 * selection, and the search then finds nothing, giving -1.
	 */
	public void removeContent(Context context, String filename) {
		String currentFilename = this.currentFilename.getValue();
		{
			TrackItem existItem = findContent(filename);
			if (existItem != null) {
				if (this.currentFilename.getValue().equals(filename)) {
					setCurrentIndex(context, -1);
				}
				getContents().getTracks().remove(existItem);
				contentsByFilename.remove(existItem.getFileName());
			}
		}
		// The document for the name comes from rootFolder, so a folder must be loaded; a save is
		// queued only when a(filename) returns a document whose f() is true, after e() has been
		// called on it.
		android.support.v4.f.a contentDoc = rootFolder.a(filename);
		if (contentDoc != null && contentDoc.f()) {
			contentDoc.e();
			scheduleSave(context);
		}		
		
		int position = -1;
		for (int i = 0; i < contents.getTracks().size(); i++) {
			TrackItem item = contents.getTracks().get(i);
			if (item.getFileName().equals(currentFilename)) {
				position = i;
				break;
			}
		}
		setCurrentIndex(context, position);
		
		setChanged();
		notifyObservers();
	}	
	
	/**
	 * The item changes only when the flag actually differs, so repeated calls queue nothing, and
	 * an unknown file name is ignored. The item's current position and state are queued, the two
	 * kinds that applyPendingUpdates replays.
	 */
	public void setCompletion(Context context, String filename, boolean completion) {
		TrackItem existItem = findContent(filename);
		if (existItem != null) {
			if (existItem.isCompleted() != completion) {	
				existItem.setFinished(completion);
				pendingUpdates.offer(MediaSource.ofPosition(existItem.getFileName(), existItem.getPosition()));
				pendingUpdates.offer(MediaSource.ofState(existItem.getFileName(), existItem.getState()));
				setChanged();
				notifyObservers();
			}
		}		
	}
	/**
	 * Marking the current track finished or unfinished also rewinds it to 0; the guard lets the
	 * call through when the flag differs or the position is not already 0, so two identical calls
	 * in a row queue only once.
	 */
	public void setCurrentCompletion(Context context, boolean completion) {
		DebugLog.debug("PlayListModel#setCurrentCompletion");
		DebugLog.debug("currentContent:" + currentIndex);
		if (currentIndex != -1) {
			TrackItem item = getContents().getTracks().get(currentIndex);		
			if (item != null) {
				DebugLog.debug("setCurrentCompletion:" + PathUtils.getFileName(item.getFileName()) + ":" + completion);
				if (completion != item.isCompleted() || item.getPosition() != 0) {
					item.setFinished(completion);
					item.setPosition(0);
					pendingUpdates.offer(MediaSource.ofPosition(item.getFileName(), item.getPosition()));
					pendingUpdates.offer(MediaSource.ofState(item.getFileName(), item.getState()));
					setChanged();
					notifyObservers();
				}
			}
		}
	}
	
	/**
	 * Returns -1 when nothing is selected, which callers can tell apart from a real position of 0.
	 */
	public int getCurrentPosition() {
		if (currentIndex != -1) {
			TrackItem item = getContents().getTracks().get(currentIndex);
			return item.getPosition();
		} else {
			return -1;
		}
	}
	
	/**
	 * Returns the live queue itself, so anything added to it is replayed and saved like an update
	 * queued by the setters.
	 */
	public LinkedList<MediaSource> getPendingUpdates() {
		return pendingUpdates;
	}
	
	public void setPendingUpdates(LinkedList<MediaSource> pendingUpdates) {
		this.pendingUpdates = pendingUpdates;
	}
	
	/**
	 * Tries the serialized form first. If the file is not a Java serialization stream, the
	 * ObjectInputStream constructor throws an IOException, the first loader returns false, and the
	 * XML reader is used instead. The background saver holds DATA_FILE_LOCK while it rewrites the
	 * file, so the file is never read half written.
	 */
	public boolean loadPlayList(Context context, android.support.v4.f.a directory, boolean orderByFilename) {
		// Pending updates are flushed before either loader moves rootFolder, so the queued save is
		// a copy that still holds the folder they belong to.
		if (pendingUpdates.size() != 0) {
			scheduleSave(context);
		}
		// Holding the lock across both attempts keeps a save from rewriting the file between the
		// serialized attempt and the XML attempt.
		synchronized (DATA_FILE_LOCK) {
			boolean result = loadFromDataFile(context, directory, orderByFilename);
			if (!result) {
				long now = new Date().getTime();
				result = loadFromXmlFile(context, directory, orderByFilename);
				DebugLog.debug("##### loadXML:" + (new Date().getTime() - now) / 1000.0);			
			}
			return result;
		}
	}
	/**
	 * Reads the XML file onto items already in this model; the folder is not scanned, so names
	 * missing from contentsByFilename are skipped.
	 */
	public boolean loadXmlPlayListOnly(Context context, android.support.v4.f.a directory) {
		long now = new Date().getTime();
		boolean result = readXmlPlayList(context, directory);
		DebugLog.debug("##### loadXMLPlayListOnly:" + (new Date().getTime() - now) / 1000.0);
		return result;
	}	
	
	/**
	 * Returns "" when nothing is selected, else the state string of the current item.
	 */
	public String getCurrentStatus() {
		if (currentIndex == -1) {
			return "";
		} else {
			TrackItem item = contents.getTracks().get(currentIndex);
			return item.getState();
		}
	}
	/**
	 * Only a real change is queued, so repeated calls with the same position do not grow the
	 * queue; with no selection the call does nothing.
	 */
	public void setCurrentPosition(Context context, int position) {
		if (currentIndex != -1) {
			TrackItem item = getContents().getTracks().get(currentIndex);		
			if (item != null) {
				if (item.getPosition() != position) {
					DebugLog.debug("setCurrentPosition:" + PathUtils.getFileName(item.getFileName()) + ":" + position);
					item.setPosition(position);
					pendingUpdates.offer(MediaSource.ofPosition(item.getFileName(), item.getPosition()));
					setChanged();
					notifyObservers();
				}
			}
		}                     
	}
	
	/**
	 * Status strings set elsewhere in this class are NOPLAY and PLAYING; the position is queued
	 * alongside the state so that both reach the file together.
	 */
	public void setCurrentStatus(String status) {
		if (currentIndex != -1) {
			TrackItem item = contents.getTracks().get(currentIndex);
			if (item != null && !item.getState().equals(status)) {
				item.setState(status);
				pendingUpdates.offer(MediaSource.ofPosition(item.getFileName(), item.getPosition()));
				pendingUpdates.offer(MediaSource.ofState(item.getFileName(), item.getState()));
				setChanged();
				notifyObservers();			
			}
		}		
	}
	
	/**
	 * Writes format version 2, whose Content elements carry Filename, LastPosition and Status; the
	 * parser reads Completion only for version 1. Filenames and the current name are escaped,
	 * while the status text is written as it is.
	 */
	private String buildPlayListXml(Playlist playList) {
		StringBuilder builder = new StringBuilder();
		builder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		builder.append("<PlayListData>\n");
		builder.append("<FormatVersion>");
		builder.append(2);
		builder.append("</FormatVersion>\n");
		builder.append("<CurrentFilename>");
		builder.append(XmlUtil.escape(playList.getName2()));
		builder.append("</CurrentFilename>\n");
		builder.append("<PlayList>\n");

		for (TrackItem item : playList.getTracks()) {
			// フォルダは出力しない
			if (item.isFolder()) {
				continue;
			}
			builder.append("<Content>");
			builder.append("\n");
			builder.append("<Filename>");
			builder.append(XmlUtil.escape(item.getFileName()));
			builder.append("</Filename>\n");
			builder.append("<LastPosition>");
			builder.append(item.getPosition());
			builder.append("</LastPosition>\n");

			builder.append("<Status>");
			builder.append(item.getState());
			builder.append("</Status>\n");

			builder.append("</Content>\n");
		}

		builder.append("</PlayList>");
		builder.append("\n");
		builder.append("</PlayListData>\n");
		return builder.toString();
	}	

	/**
	 * Loads the file on disk into a separate model and copies the finished flag, state and
	 * position onto live items with the same name. The current file is skipped, so the track being
	 * played keeps its in-memory values; observers are notified whenever the read succeeds,
	 * whether or not any item matched.
	 */
	private void mergeFromDataFile(Context context, android.support.v4.f.a directory) {
		PlayListModel model = new PlayListModel();
		long now = new Date().getTime();
		boolean result = model.loadXmlPlayListOnly(context, directory);
		DebugLog.debug("##### model.loadPlayListOnly:" + (new Date().getTime() - now) / 1000.0);
		if (result) {
			for (TrackItem item : model.getContents().getTracks()) {
				if (!item.getFileName().equals(currentFilename.getValue())) {
					TrackItem existItem = contentsByFilename.get(item.getFileName());
					if (existItem != null) {
						existItem.setFinished(item.isCompleted());
						existItem.setState(item.getState());
						existItem.setPosition(item.getPosition());
					}
				}
			}				
			this.setChanged();
			this.notifyObservers();
		}	
	}
	
	
	/**
	 * Drains the queue front to back, so when one file has several entries of the same kind the
	 * last one wins; entries for names no longer in the list are dropped, as are kinds other than
	 * position and state.
	 */
	private void applyPendingUpdates() {
		for (;;) {
			MediaSource update = pendingUpdates.poll();
			if (update == null) {
				break;
			}
			TrackItem item = findContent(update.getName());
			if (item != null) {
				if (update.getKind() == MediaSource.KIND_POSITION) {
					item.setPosition(update.getPosition());					
				} else if (update.getKind() == MediaSource.KIND_STATE){
					item.setState(update.getState()); 
				}
			}
		}
	}
	
	/**
	 * Merging the file first and replaying the queue afterwards means queued changes override
	 * whatever the file holds for the same track. Returns false only when opening or writing the
	 * new file throws; an empty list writes nothing and still returns true.
	 */
	private boolean saveToDataFile(Context context, android.support.v4.f.a saveRoot) {
		mergeFromDataFile(context, saveRoot);
		applyPendingUpdates();
		
		Playlist playList = new Playlist();
		playList.setPath(this.getCurrentFilename());
		playList.setTracksFiltered(this.getContents().getTracks());			
		
		android.support.v4.f.a dataFile = saveRoot.a(".zPlayer.dat");
		if (dataFile != null && dataFile.f()) {
			dataFile.e();
		}
		
		if (playList.getTracks().size() != 0) {
			android.support.v4.f.a savedDoc = saveRoot.a("", ".zPlayer.dat");
			OutputStream stream = null;
			Writer writer = null;
			BufferedWriter bos = null;
			try {
				stream = context.getContentResolver().openOutputStream(savedDoc.a());
				writer = new OutputStreamWriter(stream, "UTF-8");
				bos = new BufferedWriter(writer);
				bos.write(buildPlayListXml(playList));						
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			} finally {
				// Closing goes from the BufferedWriter outward; closing the BufferedWriter flushes
				// its buffer into the OutputStreamWriter first, so without that close the end of
				// the XML would not reach the stream.
				if (bos != null) {
					try {
						bos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (writer != null) {
					try {
						writer.close();
					} catch (IOException e) {
						e.printStackTrace();
					}                
				}
				if (stream != null) {
					try {
						stream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}                
				}
			}	
		}
	
		return true;
	}
	/**
	 * rootFolder is set before anything else because loadFromPlayListData scans this.rootFolder,
	 * not its argument. A missing data file still yields true, with the list built from the
	 * directory scan alone.
	 */
	private boolean loadFromDataFile(Context context, android.support.v4.f.a directory, boolean orderByFilename) {		
		this.rootFolder = directory;
		android.support.v4.f.a dataFile = directory.a(".zPlayer.dat");
		if (dataFile == null || !dataFile.f()) {
			return loadFromPlayListData(context, new Playlist(), orderByFilename);
		} else {
			ObjectInputStream oin = null;
			InputStream fin = null;
			try {
				DebugLog.debug("PlayerListModel#load:" + directory);				
				if (dataFile == null || !dataFile.f()) {
					Playlist playlist = new Playlist();
					return loadFromPlayListData(context, playlist, orderByFilename);				
				}
				fin = context.getContentResolver().openInputStream(dataFile.a());
				// Each class named in the stream must pass isPlaylistClass before it is loaded,
				// and dynamic proxies are refused outright; either refusal surfaces from
				// readObject as InvalidClassException.
				oin = new ObjectInputStream(fin) {
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
						if (!isPlaylistClass(desc.getName())) {
							throw new InvalidClassException(desc.getName(), "Unexpected class in play list data");
						}
						return super.resolveClass(desc);
					}

					@Override
					protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
						throw new InvalidClassException("Unexpected proxy class in play list data");
					}
				};
				Playlist playlist = null;
				try {
					playlist = (Playlist) oin.readObject();
				} catch (Exception e) {
					playlist = new Playlist();
				}
				return loadFromPlayListData(context, playlist, orderByFilename);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} finally {
				if (oin != null) {
					try {
						oin.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (fin != null) {
					try {
						fin.close();
					} catch (IOException e) {
						e.printStackTrace();
					}				
				}
			}
			return false;
		}
	}
	
	/**
	 * Library classes a serialized Playlist may contain; classes from this model's own package are
	 * allowed by prefix in isPlaylistClass.
	 */
	private static final List<String> PLAYLIST_JAVA_CLASSES = Arrays.asList(
			"java.lang.String", "java.lang.Number", "java.lang.Integer", "java.lang.Long",
			"java.lang.Boolean", "java.lang.Enum", "java.util.ArrayList");

	private static boolean isPlaylistClass(String name) {
		String element = name;
		if (element.startsWith("[")) {
			while (element.startsWith("[")) {
				element = element.substring(1);
			}
			if (element.length() == 1) {
				return true;
			}
			if (element.startsWith("L") && element.endsWith(";")) {
				element = element.substring(1, element.length() - 1);
			}
		}
		String ownName = PlayListModel.class.getName();
		// Keeps the trailing dot, giving "jp.velvofen.zplayer.", so a package whose name merely
		// begins with the same letters does not match.
		String ownPackage = ownName.substring(0, ownName.lastIndexOf('.') + 1);
		return element.startsWith(ownPackage) || PLAYLIST_JAVA_CLASSES.contains(element);
	}

	/**
	 * Builds the list in two passes: saved tracks for which scanner.findByName returns a document
	 * keep their position, state and folder flag, then each scanned entry whose f() is true and
	 * whose name is not yet listed joins as NOPLAY at 0, its folder flag taken from d(). Example:
	 * x.mp3 saved at 120 and a folder holding x.mp3 and y.mp3 give x at 120 and y at 0. Returns
	 * true in every case.
	 */
	public boolean loadFromPlayListData(Context context, Playlist playlist, boolean orderByFilename) {
		DirectoryScanner scanner = new DirectoryScanner();
		long now = new Date().getTime();
		scanner.scanDirectory(this.rootFolder);
		// The elapsed time is divided as a long, so these log lines show whole seconds.
		DebugLog.debug("### FileListModel#mkFIleList:" + ((new Date().getTime() - now) / 1000));
		
		ArrayList<TrackItem> tracks = playlist.getTracks();
		ArrayList<TrackItem> candidate = new ArrayList<TrackItem>();
		
		Map<String, TrackItem> contentsByFilename = new HashMap<String, TrackItem>();
		
		now = new Date().getTime();		
		for (int i = 0; i < tracks.size(); i++) {
			TrackItem item = tracks.get(i);
			android.support.v4.f.a contentDoc = scanner.findByName(item.getFileName());
			if (contentDoc != null) {				
				TrackItem newItem = new TrackItem(item.getFileName(), item.getPosition(), item.getState(), item.isFolder());
				newItem.setDocument(contentDoc);
				candidate.add(newItem);
				contentsByFilename.put(newItem.getFileName(), newItem);				
			}
		}
		DebugLog.debug("### 1:" + ((new Date().getTime() - now) / 1000));
		
		now = new Date().getTime();
		for (int i = 0; i < scanner.getEntries().size(); i++) {
			android.support.v4.f.a contentDoc = scanner.getEntries().get(i);
			if (contentDoc.f() && contentsByFilename.get(contentDoc.b()) == null) {
				TrackItem newItem = new TrackItem(contentDoc.b(), 0, "NOPLAY", contentDoc.d());
				newItem.setDocument(contentDoc);
				candidate.add(newItem);
				contentsByFilename.put(newItem.getFileName(), newItem);
			}
		}
		DebugLog.debug("### 2:" + ((new Date().getTime() - now) / 1000));
		
		now = new Date().getTime();
		// With nothing found, only the selection is cleared; contents and the name index keep
		// their previous values.
		if (candidate.size() == 0) {
			setCurrentIndex(context, -1);
		} else {
	    	if (orderByFilename) {
	    		Collections.sort(candidate, contentComparator);
	    	}	    	
	    	// The saved current name picks the selection after sorting, so the index refers to the
	    	// sorted order; a name that is not in the list gives -1.
	    	String currentFilename = playlist.getName2();
	    	int currentIndex = -1;
	    	
	    	for (int i = 0; i < candidate.size(); i++) {
	    		TrackItem item = candidate.get(i);
	    		if (item.getFileName().equals(currentFilename)) {					
	    			currentIndex = i;
	    			break;
	    		}
	    	}
	    	// contents must be replaced before setCurrentIndex, which reads the item by index from
	    	// contents.
	    	this.contents.setTracks(candidate);
	    	this.setCurrentIndex(context, currentIndex);
	    	this.contentsByFilename = contentsByFilename;
	    	
		}
		DebugLog.debug("### 3:" + ((new Date().getTime() - now) / 1000));
		return true;
	}	
	/**
	 * Used after the serialized attempt fails. Any IllegalArgumentException is caught and turns
	 * into false; this includes NumberFormatException from a non-numeric LastPosition or
	 * FormatVersion.
	 */
	private boolean loadFromXmlFile(Context context, android.support.v4.f.a directory, boolean orderByFilename) {
		this.rootFolder = directory;

		android.support.v4.f.a dataFile = directory.a(".zPlayer.dat");
		if (dataFile == null || !dataFile.f()) {
			return false;
		}
		
		InputStream is = null;
		InputStreamReader reader = null;

		try {
			is = context.getContentResolver().openInputStream(dataFile.a());
			reader = new InputStreamReader(is, "UTF-8");
			Playlist data = parsePlayListData(reader);
			boolean result = this.loadFromPlayListData(context, data, orderByFilename);

			long now = new Date().getTime();
	        for (TrackItem item : this.contents.getTracks()) {
	        	if (item.getDocument() == null) {
	        		item.setDocument(directory.a(item.getFileName()));
	        	}	            
	        }
			DebugLog.debug("##### forloop updateContentMetaData:" + ((new Date().getTime() - now) / 1000.0));
			return result;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}                
			}
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}                
			}			
		}
		return false;
	}

	/**
	 * Unlike loadFromXmlFile, it neither scans the folder nor replaces the list, and a
	 * NumberFormatException from the parser is not caught here.
	 */
	private boolean readXmlPlayList(Context context, android.support.v4.f.a directory) {
		this.rootFolder = directory;
		
		android.support.v4.f.a dataFile = directory.a(".zPlayer.dat");
		if (dataFile == null || !dataFile.f()) {
			return false;
		}
		
		InputStream is = null;
		InputStreamReader reader = null;

		try {
			is = context.getContentResolver().openInputStream(dataFile.a());
			reader = new InputStreamReader(is, "UTF-8");
			Playlist data = parsePlayListData(reader);
			return applyPlayListData(context, data);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}                
			}
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}                
			}			
		}
		return false;
	}
		

	/**
	 * Only items already indexed by name are touched; saved entries for other names are ignored,
	 * and the return value is true regardless. The filename assignment writes back the same name
	 * that the item was matched by.
	 */
	public boolean applyPlayListData(Context context, Playlist playlist) {		
		ArrayList<TrackItem> tracks = playlist.getTracks();
		
		for (int i = 0; i < tracks.size(); i++) {
			TrackItem item = tracks.get(i);
			TrackItem existItem = contentsByFilename.get(item.getFileName());
			if (existItem != null) {
				existItem.setFileName(item.getFileName());
				existItem.setPosition(item.getPosition());
				existItem.setState(item.getState());
			}
		}
		return true;
	}	
	
	/**
	 * Items whose document is missing or whose f() is false are still marked loaded, so they are
	 * not retried on every selection; below SDK 10 nothing is set and the item stays unloaded. A
	 * title that is null or blank after trimming, such as "  ", is replaced by the file name.
	 */
	private static TrackItem loadMetadata(Context context, android.support.v4.f.a rootFolder, TrackItem item) {
		android.support.v4.f.a trackDoc = rootFolder.a(item.getFileName());		
		item.setDocument(trackDoc);
		if (trackDoc == null || !trackDoc.f()) {
			item.setMetadataLoaded(true);
		} else {
			if (Build.VERSION.SDK_INT >= 10) {
				MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				// A file the retriever can't read has no tags, so its name stands as its title.
				try {
					retriever.setDataSource(context, trackDoc.a());
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
				String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
				String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);				
				String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
				byte[] albumArt = retriever.getEmbeddedPicture();
				
				if (title == null || title.trim().equals("")) {
					item.setTitle(item.getFileName());
				} else {
					item.setTitle(title);
				}
				item.setArtist(artist);
				item.setAlbum(album);
				item.setAlbumArt(albumArt);
				item.setMetadataLoaded(true);
				// release() declares IOException from SDK 29 on.
				try {
					retriever.release();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return item;
	}	
    
  	/**
  	 * Walks the whole document at top level, remembering the last opened tag so the text that
  	 * follows can be matched to it; END_TAG resets it so that whitespace between elements is not
  	 * read as a value. Parse errors stop the walk and return whatever was filled in so far.
  	 */
  	private Playlist parsePlayListData(Reader reader) {
  		Playlist result = new Playlist();
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(reader);
			int eventType = xpp.getEventType();
			String current = "";
			// Stays 1 unless FormatVersion appears before PlayList, because parsePlayList receives
			// the value at the moment the PlayList tag is reached.
			int formatVersion = 1;
			for (;;) {
				if (eventType == XmlPullParser.END_DOCUMENT) {
					break;
				}
				if (eventType == XmlPullParser.START_TAG) {
					current = xpp.getName();
					if (current.equals("PlayList")) {
						// parsePlayList moves the shared parser on to the matching PlayList end
						// tag, and the next() below steps past it.
						result.setTracksFiltered(parsePlayList(xpp, formatVersion));
						current = "";
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					current = "";
				} else if (eventType == XmlPullParser.TEXT) {
					String attrValue = xpp.getText();
					if (!current.equals("")) {						
						if (current.equals("FormatVersion")) {
							formatVersion = Integer.parseInt(attrValue);
						} else if (current.equals("CurrentFilename")) {
							result.setPath(attrValue);
						}
					}
				}
				eventType = xpp.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}		
		return result;
  	}
  	
  	/**
  	 * Starts on the PlayList start tag and returns at its end tag; each Content start tag hands
  	 * the parser to parseContent, which leaves it on the Content end tag.
  	 */
  	private ArrayList<TrackItem> parsePlayList(XmlPullParser xpp, int formatVersion) {
  		ArrayList<TrackItem> result = new ArrayList<TrackItem>();
		try {
			int eventType = xpp.getEventType();
			for (;;) {				
				if (eventType == XmlPullParser.END_DOCUMENT) {
					break;
				}
				if (eventType == XmlPullParser.START_TAG) {
					String current = xpp.getName();
					if (current.equals("Content")) {
						TrackItem item = parseContent(xpp, formatVersion);
						result.add(item);
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					String current = xpp.getName();
					if (current.equals("PlayList")) {
						return result;
					}
				}
				eventType = xpp.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return result;
	}
  	
  	/**
  	 * Fields missing from the element keep TrackItem's defaults. LastPosition -1 means NOPLAY at
  	 * 0, and any other value means PLAYING at that value; a Status element read afterwards
  	 * overrides the state, and buildPlayListXml writes the two in that order.
  	 */
  	private TrackItem parseContent(XmlPullParser xpp, int formatVersion) {
  		String current = "";
  		TrackItem result = new TrackItem();
		try {
			int eventType = xpp.getEventType();
			for (;;) {
				if (eventType == XmlPullParser.END_DOCUMENT) {
					break;
				}
				if (eventType == XmlPullParser.START_TAG) {					
					current = xpp.getName();
				} else if (eventType == XmlPullParser.END_TAG) {
					current = "";
					String tagName = xpp.getName();
					if (tagName.equals("Content")) {
						return result;
					}
				} else if (eventType == XmlPullParser.TEXT) {
					String attrValue = xpp.getText();					
					if (!current.equals("")) {
						if (current.equals("Filename")) {
							result.setFileName(attrValue);
						} else if (current.equals("LastPosition")) {
							if (Integer.parseInt(attrValue) == -1) {
								result.setState("NOPLAY");
								result.setPosition(0);
							} else {
								result.setState("PLAYING");
								result.setPosition(Integer.parseInt(attrValue));								
							}
						} else if (current.equals("Completion") && formatVersion == 1) {
							if (attrValue.toLowerCase().equals("true")) {
								result.setFinished(true);
							} else {
								result.setFinished(false);
							}
						} else if (current.equals("Status")) {
							result.setState(attrValue);
						}
						// Cleared after the first text of an element, so later text events inside
						// it are not applied again.
						current = "";
					}
				}
				eventType = xpp.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}		
		return result;
	}
  	
	public ObservableString getCurrentArtistHolder() {
		return currentArtist;
	}
	
	public ObservableString getCurrentAlbumHolder() {
		return currentAlbum;
	}

}
