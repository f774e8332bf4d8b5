/*
 * Holds a configuration bundle and builds from it a store of icons cut from sprite bitmaps, plus
 * four queues of ad images, one per splash/banner and orientation pair. setup clears everything,
 * installs the new bundle, splits the sprites, builds the campaign and fills the ad queues.
 * Fetched streams and bitmaps are placed by setStream/setBitmap under a token and claimed once by
 * getFetchedBytes/getFetchedBitmap, and each cache keeps only its five newest entries.
 * checkEnoughAdImages tops up the ad queues and getAdImage consumes them, while isBannerNeeded
 * decides at which result counts a banner goes.
 */
package org.caldato.android.pollux.manager;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.caldato.android.core.simple.Common;
import org.caldato.android.core.simple.WrappedBundle;
import org.caldato.android.pollux.PolluxConstants;
import org.caldato.android.pollux.util.WrappedAdBitmap;

public class ConfigHolder extends ResourceAdapter implements PolluxConstants {

	private WrappedBundle config = new WrappedBundle();
	private boolean ready;
	private final Map<String, Bitmap> imageStore = new HashMap<String, Bitmap>();
	private final Map<Long, InputStream> streams = new HashMap<Long, InputStream>();
	/**
	 * Records stream tokens in insertion order so setStream can evict the oldest; it may still
	 * hold tokens already claimed, whose map lookups then give null.
	 */
	private final Queue<Long> streamTokens = new LinkedList<Long>();
	private final Map<Long, Bitmap> bitmaps = new HashMap<Long, Bitmap>();
	private final Queue<Long> bitmapTokens = new LinkedList<Long>();
	// Ad image slots, indexed by (splash ? 2 : 0) + (landscape ? 1 : 0)
	private final List<WrappedAdBitmap>[] adImages = new List[4];
	/**
	 * Banner and splash media bundles of the campaign, shuffled; adConfigIndex walks them
	 * cyclically and they are reshuffled on each wrap.
	 */
	private final List<WrappedBundle> adConfigs = new ArrayList<WrappedBundle>();
	private int adConfigIndex;
	private boolean bannerEnabled;
	private boolean splashEnabled;
	/**
	 * densityDpi at the last setupCampaign; a different current value makes checkEnoughAdImages
	 * rebuild the campaign.
	 */
	private int lastDensity;
	
	public ConfigHolder(ResourceHolder resourceHolder) {
		super(resourceHolder);
	}

	public WrappedBundle getConfig() {
		return config;
	}

	/**
	 * Recycles every icon and fetched bitmap and closes every stream, ignoring close errors;
	 * queued ad images are left to setupCampaign.
	 */
	public void clear() {
		config = new WrappedBundle();
		for (Bitmap bmp : imageStore.values()) {
			bmp.recycle();
		}
		imageStore.clear();
		for (InputStream is : streams.values()) {
			try {
				is.close();
			} catch (IOException e) {
			}
		}
		streams.clear();
		streamTokens.clear();
		for (Bitmap bmp : bitmaps.values()) {
			bmp.recycle();
		}
		bitmaps.clear();
		bitmapTokens.clear();
		ready = false;
	}

	/**
	 * Order matters: clear frees the old resources first, and the bundle must be assigned before
	 * splitSprites and setupCampaign read it; the final call prefills ads for one result.
	 */
	public void setup(WrappedBundle config) {
		clear();
		this.config = config;
		splitSprites();
		setupCampaign();
		checkEnoughAdImages(1);
		ready = true;
	}

	public boolean isReady() {
		return ready;
	}

	public Map<String, Bitmap> getImageStore() {
		return imageStore;
	}
	
	/**
	 * Each token can be claimed once, since the stream is removed from the map; a token claimed
	 * or evicted before gives no bytes. On a read error the bytes copied so far are returned.
	 */
	public byte[] getFetchedBytes(long token) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			InputStream is = streams.remove(token);
			if (is != null) {
				try {
					Common.copy(is, baos);
				} finally {
					is.close();
				}
			}
		} catch (IOException e) {
		}
		return baos.toByteArray();
	}

	/**
	 * Removes the entry, so a second call or an evicted token gives null; the caller then holds
	 * the only reference.
	 */
	public Bitmap getFetchedBitmap(long token) {
		return bitmaps.remove(token);
	}

	public synchronized void setBitmap(long token, Bitmap bitmap) {
		bitmapTokens.add(token);
		bitmaps.put(token, bitmap);
		// Tokens of bitmaps already claimed are polled and skipped until a live entry is evicted,
		// so the map never ends above five.
		while (bitmaps.size() > 5) {
			Bitmap old = bitmaps.remove(bitmapTokens.poll());
			if (old != null) {
				old.recycle();
			}
		}
	}

	/**
	 * Same five-entry limit for streams; evicted streams are closed, and as with bitmaps the null
	 * check covers tokens already claimed through getFetchedBytes.
	 */
	public synchronized void setStream(long token, InputStream stream) {
		streamTokens.add(token);
		streams.put(token, stream);
		while (streams.size() > 5) {
			InputStream is = streams.remove(streamTokens.poll());
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * A density change rebuilds the campaign, because cached ad images were chosen for the old
	 * density. Example: length 20, repeatBanner 8 gives ceil(2.5) = 3 banners, plus 1 with
	 * bannerOnEmpty, so 4 per orientation; repeatBanner 0 needs 1. Splash slots need only one
	 * image each.
	 */
	public void checkEnoughAdImages(int length) {
		int newDensity = getPolluxApplication().getResources()
		    .getDisplayMetrics().densityDpi;
		// Rebuilds before counting, so the counts below refer to images fetched for the current
		// density.
		if (lastDensity != newDensity) {
			setupCampaign();
		}
		if (bannerEnabled) {
			int repeatBanner = config.getInt(0, "campaign", "repeatBanner");
			int repeats = (repeatBanner > 0 ? (int) Math.ceil((float)length / repeatBanner) : 1) + (config.getBoolean(false, "campaign", "bannerOnEmpty") ? 1 : 0);
			checkEnoughAdImages(false, true, repeats);
			checkEnoughAdImages(false, false, repeats);
		}
		if (splashEnabled) {
			checkEnoughAdImages(true, true, 1);
			checkEnoughAdImages(true, false, 1);
		}
	}

	/**
	 * fetchedCount -1 marks an empty result. Example: firstBanner 2, repeatBanner 5 gives true for
	 * counts 2, 7, 12; with repeatBanner 0 only for count 2.
	 */
	public boolean isBannerNeeded(int fetchedCount) {
		boolean needed = false;
		if (bannerEnabled) {
			if (fetchedCount == -1) {
				needed = config.getBoolean(false, "campaign", "bannerOnEmpty");
			} else {
				int firstBanner = config.getInt(0, "campaign", "firstBanner");
				int repeatBanner = config.getInt(0, "campaign", "repeatBanner");
				needed = fetchedCount >= firstBanner && (repeatBanner > 0 ? (fetchedCount - firstBanner) % repeatBanner == 0 : fetchedCount == firstBanner);
			}
		}
		return needed;
	}

	/**
	 * The head of the slot is removed only when isValid accepts it for the current density;
	 * otherwise it is returned but stays in the list.
	 */
	public WrappedAdBitmap getAdImage(boolean splash, boolean landscape) {
		WrappedAdBitmap bmp = null;
		// A disabled kind returns null without touching the lists.
		if (!(splash ? splashEnabled : bannerEnabled)) {
			return bmp;
		}
		int density = getPolluxApplication().getResources().getDisplayMetrics().densityDpi;
		List<WrappedAdBitmap> list = adImages[(splash ? 2 : 0) + (landscape ? 1 : 0)];
		if (!list.isEmpty()) {
			bmp = list.get(0);
			if (bmp.isValid(splash, landscape, density)) {
				list.remove(0);
			}
		}
		m.logd("ConfigHolder.getAdImage", splash, landscape, list.size(), bmp);
		return bmp;
	}

	private void splitSprites() {
		Set<Integer> coloredPicIds = new HashSet<Integer>();
		// A bad entry in the '|'-separated list ends parsing, keeping the ids read before it.
		try {
			String picIds = config.getString("coloredIcons");
			if (picIds != null) {
				for (String picId : picIds.split("\\|")) {
					coloredPicIds.add(Integer.parseInt(picId));
				}
			}
		} catch (Exception e) {
			m.loge("ConfigHolder.splitSprites unable to fill coloredIds set", e);
		}
		int screenSize = getUiFactory().getAdjustedScreenSize();
		float defDiv = config.getFloat(m.getParameter("defaultDiv", STANDARD_ICON_DEFAULTDIV), "defaultDiv");
		int picSize = config.getInt(m.getParameter("iconSize", STANDARD_ICON_SIZE), "iconSize") / 2;
		// Example: screen 480, defDiv 10 gives 48; with iconSize 80, picSize 40 is below 48, so
		// scaling is turned off; with iconSize 96, picSize 48 is not below, and defDiv becomes the
		// target edge of 48 pixels.
		if (defDiv > 0 && picSize < screenSize / defDiv) {
			defDiv = 0;
		}
		if (defDiv > 0) {
			defDiv = screenSize / defDiv;
		}
		int rowSize = config.getInt(m.getParameter("iconRowSize", STANDARD_ICON_ROWSIZE), "iconRowsize");
		// Sprites are fetched by index until one is null; offset carries the running icon count so
		// keys continue across sprites.
		for (int index = 0, offset = 0;; index++) {
			Bitmap bmp = getDatabaseHolder().getDatabase().fetchBitmap(STREAMTYPE_SPRITE, index, true);
			if (bmp == null) {
				m.logd("ConfigHolder.splitSprites bmp is null, either no more sprites, or sprite was too large quiting");
				break;
			} else {
				offset += splitSprite(bmp, defDiv, picSize, rowSize, coloredPicIds, offset);
			}
		}
	}

	/**
	 * Cuts rows of rowSize square cells of picSize, keyed by y*rowSize+x+offset. Rows continue
	 * until (y+1)*picSize reaches the height. Example: picSize 40, rowSize 8, height 120 gives 3
	 * rows and 24 icons. Ids listed as colored keep their cut size. On any failure the icons
	 * stored so far remain and their count is returned.
	 */
	private int splitSprite(Bitmap sprite, float defDiv, int picSize, int rowSize, Set<Integer> coloredPicIds, int offset) {
		int count = 0;
		try {
			for (int y = 0;; y++) {
				for (int x = 0; x < rowSize; x++) {
					Bitmap b = Bitmap.createBitmap(picSize, picSize, Bitmap.Config.ARGB_8888);
					Canvas c = new Canvas(b);
					c.drawBitmap(sprite, new Rect(x * picSize, y * picSize, (x + 1) * picSize, (y + 1) * picSize), new Rect(0, 0, picSize, picSize), new Paint());
					if (defDiv > 0 && !coloredPicIds.contains(y * rowSize + x + offset)) {
						Bitmap rb = Bitmap.createScaledBitmap(b, (int) defDiv, (int) defDiv, true);
						b.recycle();
						b = rb;
					}
					imageStore.put(String.valueOf(y * rowSize + x + offset), b);
					count++;
				}
				if ((y + 1) * picSize >= sprite.getHeight()) {
					break;
				}
			}
			sprite.recycle();
		} catch (Throwable e) {
			m.loge("ConfigHolder.splitImageStore Splitting icons image", e);
		}
		return count;
	}
	
	/**
	 * Recycles queued ad bitmaps, or creates the lists on the first call. Banners are enabled when
	 * firstBanner plus repeatBanner is positive, and splash when splashTimeout is positive. Each
	 * splash media gets the timeout in milliseconds as a string, e.g. 3 becomes "3000". The
	 * "result" key is dropped from every media bundle.
	 */
	private void setupCampaign() {
		m.logd("ConfigHolder.setupCampaign");
		for (int i = 0; i < adImages.length; i++) {
			if (adImages[i] != null) {
				for(WrappedAdBitmap bmp : adImages[i]) {
					bmp.getBitmap().recycle();
				}
				adImages[i].clear();
			} else {
				adImages[i] = new ArrayList<WrappedAdBitmap>();
			}
		}
		adConfigs.clear();
		adConfigIndex = 0;
		bannerEnabled = config.getInt(0, "campaign", "firstBanner") + config.getInt(0, "campaign", "repeatBanner") > 0;
		splashEnabled = config.getInt(0, "campaign", "splashTimeout") > 0;
		String timeout = String.valueOf(config.getInt(0, "campaign", "splashTimeout") * 1000);
		for (WrappedBundle media : config.getBundles("campaign", "mediaInfo")) {
			media.remove("result");
			if (bannerEnabled && "banner".equals(media.getString("type"))) {
				adConfigs.add(media);
			}
			if (splashEnabled && "splash".equals(media.getString("type"))) {
				media.setString("splashTimeout", timeout);
				adConfigs.add(media);
			}
		}
		Collections.shuffle(adConfigs);
		lastDensity = getPolluxApplication().getResources()
		    .getDisplayMetrics().densityDpi;
	}

	/**
	 * Each pass of the outer loop adds at most one image and tries at most adConfigs.size()
	 * configs, so an empty config list returns at once without calling get.
	 */
	private void checkEnoughAdImages(boolean splash, boolean landscape, int neededCount) {
		List<WrappedAdBitmap> list = adImages[(splash ? 2 : 0) + (landscape ? 1 : 0)];
		m.logd("ConfigHolder.checkEnoughAdImages", splash, landscape, neededCount, list.size());
		while (list.size() < neededCount) {
			int tries = adConfigs.size();
			int beforeCount = list.size();
			// Cycle through the configs until one fits or all have been tried once
			while (true) {
				// The index is advanced before use, so consecutive calls continue where the last
				// one stopped.
				adConfigIndex++;
				if (adConfigIndex >= adConfigs.size()) {
					Collections.shuffle(adConfigs);
					adConfigIndex = 0;
				}
				if (tries-- > 0) {
					WrappedAdBitmap bmp = new WrappedAdBitmap(adConfigs.get(adConfigIndex));
					if (!bmp.isValidConfig(splash, landscape, lastDensity)) {
						continue;
					}
					// The database id is parsed from the config's "id" string.
					bmp.setBitmap(getDatabaseHolder().getDatabase().fetchBitmap(STREAMTYPE_ADVERTISEMENT, Integer.valueOf(bmp.getConfig().getString("id")), true));
					if (!bmp.isValidBitmap(splash, landscape)) {
						bmp.invalidate();
						continue;
					}
					list.add(bmp);
				}
				// Reached once a bitmap was added or the tries ran out; no gain means no config
				// fits, so returning stops an endless outer loop.
				if (beforeCount == list.size()) {
					return;
				}
				break;
			}
		}
	}
	
}
