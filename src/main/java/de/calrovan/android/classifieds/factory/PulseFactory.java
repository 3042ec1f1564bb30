/*
 * Lazily builds and holds one process-wide instance of each service, cache, tracker, location
 * source and the image loader, created on the first getter call and returned unchanged after that.
 * Getters call each other to supply constructor arguments, so the first access to one object can
 * build several others; the tracker manager, for example, pulls in settings, configuration,
 * parser, local configuration and the REST client. Every created object passes through makeAware,
 * which registers it for configuration broadcasts, settings callbacks or memory trimming according
 * to the interfaces it implements. dispatchTrimMemory then forwards trim levels to every object
 * collected that way.
 */
package de.calrovan.android.classifieds.factory;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;

import de.calrovan.android.classifieds.Application;
import de.calrovan.android.classifieds.MemoryAware;
import de.calrovan.android.classifieds.gcm.GcmManager;
import de.calrovan.android.classifieds.helpcards.HelpCardManager;
import de.calrovan.android.classifieds.interstitial.InterstitialManager;
import de.calrovan.android.classifieds.interstitial.RatingRequestManager;
import de.calrovan.android.classifieds.mailbox.MailboxDao;
import de.calrovan.android.classifieds.mailbox.MailboxManager;
import de.calrovan.android.classifieds.mailbox.MailboxPushNotificationManager;
import de.calrovan.android.classifieds.mailbox.MailboxThreadDetailsManager;
import de.calrovan.android.classifieds.mailbox.OutgoingMailboxMessageManager;
import de.calrovan.android.classifieds.mailbox.UndeliveredMailboxMessageNotificationManager;
import de.calrovan.android.classifieds.model.Category;
import de.calrovan.android.classifieds.model.GenericAttributeDefinition;
import de.calrovan.android.classifieds.model.LocalConfiguration;
import de.calrovan.android.classifieds.model.MailboxThreadMessages;
import de.calrovan.android.classifieds.model.StartPageConfiguration;
import de.calrovan.android.classifieds.newversion.NewVersionInfoManager;
import de.calrovan.android.classifieds.persistence.AdvertTypeManager;
import de.calrovan.android.classifieds.persistence.ConfigurationChangeAware;
import de.calrovan.android.classifieds.persistence.ConfigurationManager;
import de.calrovan.android.classifieds.persistence.LocalPreferences;
import de.calrovan.android.classifieds.persistence.MarkedAdvertsStorage;
import de.calrovan.android.classifieds.persistence.PersistentSearchParams;
import de.calrovan.android.classifieds.persistence.PriceTypeManager;
import de.calrovan.android.classifieds.persistence.SavedSearchesManager;
import de.calrovan.android.classifieds.persistence.SettingsChangeAware;
import de.calrovan.android.classifieds.persistence.SettingsManager;
import de.calrovan.android.classifieds.persistence.UserManager;
import de.calrovan.android.classifieds.tracking.AdjustTrackerImpl;
import de.calrovan.android.classifieds.tracking.CombinedTrackerImpl;
import de.calrovan.android.classifieds.tracking.FacebookTrackerImpl;
import de.calrovan.android.classifieds.tracking.GoogleAnalyticsTrackerImpl;
import de.calrovan.android.classifieds.tracking.InfonlineTrackerImpl;
import de.calrovan.android.classifieds.tracking.MarktExceptionParser;
import de.calrovan.android.classifieds.tracking.TrackerManager;
import de.calrovan.android.classifieds.ui.widget.NumberSlider;
import de.calrovan.android.classifieds.utils.BookmarkAdvertManager;
import de.calrovan.android.classifieds.utils.CollectionUtils;
import de.calrovan.android.classifieds.utils.cache.BitmapLruCache;
import de.calrovan.android.classifieds.utils.cache.Cache;
import de.calrovan.android.classifieds.utils.cache.CacheWeighers;
import de.calrovan.android.classifieds.utils.location.CombinedLocationSource;
import de.calrovan.android.classifieds.utils.location.GooglePlayLocationSource;
import de.calrovan.android.classifieds.utils.location.LastLocationStore;
import de.calrovan.android.classifieds.utils.location.LegacyLocationSource;
import de.calrovan.android.classifieds.utils.location.LocationSource;
import de.calrovan.android.classifieds.webservice.GetUsersAdvertsResult;
import de.calrovan.android.classifieds.webservice.MarktPersistentCookieStore;
import de.calrovan.android.classifieds.webservice.MarktVolley;
import de.calrovan.android.classifieds.webservice.Parser;
import de.calrovan.android.classifieds.webservice.PiggybackDataHandler;
import de.calrovan.android.classifieds.webservice.RestClientManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Central singleton building service "pulse points" that are needed across the application like the {@link de.calrovan.android.classifieds.webservice.RestClientManager
 * RestClientManager} , the {@link de.calrovan.android.classifieds.persistence.UserManager UserManager} or the {@link de.calrovan.android.classifieds.persistence.ConfigurationManager
 * ConfigurationManager}.
 */
public class PulseFactory {

	/**
	 * A cached pool creates threads on demand and reuses idle ones, so it has no fixed size; the
	 * given string is passed to NamingThreadFactory for the threads it makes.
	 */
	final public static Executor GENERIC_EXECUTOR_POOL = Executors.newCachedThreadPool(new NamingThreadFactory("de.calrovan.generic_thread_pool"));
	private static final String TAG = "PulseFactory";
	/**
	 * These cache fields are volatile because their getters use double-checked locking; volatile
	 * makes a fully constructed cache visible to threads that skip the synchronized block.
	 */
	private static volatile Cache<ArrayList<Category>> rootCategoriesCache;
	private static volatile Cache<ArrayList<Category>> subCategoriesCache;
	private static volatile Cache<ArrayList<GenericAttributeDefinition>> genericAttributesCache;
	private static volatile Cache<GetUsersAdvertsResult> usersAdvertsCache;
	private static volatile Cache<MailboxManager.MailboxFilteredThreadResults> mailboxFilteredThreadsCache;
    private static volatile Cache<MailboxThreadMessages> mailboxThreadMessagesCache;
	private static volatile Cache<StartPageConfiguration> startPageConfigurationStore;
	private static volatile Locale locale = null;
	private static volatile ImageLoader imageLoader;
	/**
	 * Additions can come from any thread that first calls a getter, hence the synchronized
	 * wrapper; iteration still needs the explicit lock taken in dispatchTrimMemory.
	 */
	private static final List<MemoryAware> memoryAwarePulses = Collections.synchronizedList(new LinkedList<MemoryAware>());

	/**
	 * This field and the other non-volatile singleton fields are filled by getters that use a
	 * plain null check without locking.
	 */
	private static RestClientManager restClientManager = null;

	private static Parser parser = null;

	private static LocalPreferences localPreferences = null;

	private static UserManager userManager = null;

	private static GcmManager gcmManager = null;

	private static MailboxDao mailboxDao = null;

	private static MailboxManager mailboxManager = null;

	private static MailboxPushNotificationManager mailboxPushNotificationManager = null;

	private static MailboxThreadDetailsManager mailboxThreadDetailsManager = null;

	private static OutgoingMailboxMessageManager outgoingMailboxMessageManager = null;

	private static ConfigurationManager configurationManager = null;

	private static AdvertTypeManager advertTypeManager = null;

	private static PriceTypeManager priceTypeManager = null;

	private static SavedSearchesManager savedSearchesManager = null;

	/**
	 * Volatile, like the other fields below that are read outside a lock, because their getters
	 * use double-checked locking.
	 */
	private static volatile MarkedAdvertsStorage advertStorage = null;

	private static volatile BookmarkAdvertManager bookmarkAdvertManager = null;

	private static TrackerManager trackerManager = null;

	private static LocationSource locationSource = null;
	private static LastLocationStore lastLocationStore = null;

	private static AdvertsSourceShortcut advertsSourceShortcut = null;

	private static AdvertImagesShortcut advertImagesShortcut = null;

	private static PersistentSearchParams persistentSearchParams = null;

	private static volatile SettingsManager settingsManager = null;

    private static volatile MarktExceptionParser exceptionParser = null;

	private static volatile RatingRequestManager ratingRequestManager;

	private static volatile InterstitialManager interstitialManager;

	private static volatile PiggybackDataHandler piggybackDataHandler;

	/**
	 * Read together with radiusInputScalingMax: the function is reused only while the requested
	 * maximum equals the one it was built for.
	 */
	private static NumberSlider.SeekBarScalingFunction radiusInputScalingFunction;

	private static int radiusInputScalingMax;

	private static UndeliveredMailboxMessageNotificationManager undeliveredMailboxMessageNotificationManager = null;

	private static volatile MarktPersistentCookieStore marktPersistentCookieStore = null;

	private static volatile NewVersionInfoManager newVersionInfoManager = null;

	private static volatile HelpCardManager helpCardManager = null;

	private static volatile LocalConfiguration localConfiguration = null;

	/**
	 * The first call constructs and registers the instance through makeAware; every later call
	 * returns that same object.
	 */
	public static RestClientManager getRestClientManager() {
        if (restClientManager == null) {
            restClientManager = makeAware(new RestClientManager());
        }
        return restClientManager;
    }

    public static Parser getParser() {
        if (parser == null) {
	        parser = makeAware(new Parser());
        }
        return parser;
    }

    public static LocalPreferences getLocalPreferences() {
        if (localPreferences == null) {
	        localPreferences = makeAware(new LocalPreferences());
        }
        return localPreferences;
    }

	public static UserManager getUserManager() {
		if (userManager == null) {
			userManager = makeAware(new UserManager());
		}
		return userManager;
	}

	public static GcmManager getGcmManager() {
		if (gcmManager == null) {
			gcmManager = makeAware(new GcmManager());
		}
		return gcmManager;
	}

	public static MailboxManager getMailboxManager() {
		if (mailboxManager == null) {
			mailboxManager = makeAware(new MailboxManager());
		}
		return mailboxManager;
	}

	public static MailboxPushNotificationManager getMailboxPushNotificationManager() {
		if (mailboxPushNotificationManager == null) {
			mailboxPushNotificationManager = makeAware(new MailboxPushNotificationManager());
		}
		return mailboxPushNotificationManager;
	}

	public static MailboxThreadDetailsManager getMailboxThreadDetailsManager() {
		if (mailboxThreadDetailsManager == null) {
			mailboxThreadDetailsManager = makeAware(new MailboxThreadDetailsManager());
		}
		return mailboxThreadDetailsManager;
	}

	public static OutgoingMailboxMessageManager getOutgoingMailboxMessageManager() {
		if (outgoingMailboxMessageManager == null) {
			// Building this manager first builds the mailbox DAO and the undelivered-message
			// notification manager if needed, so it shares those singletons with any other caller
			// of their getters.
			outgoingMailboxMessageManager = makeAware(new OutgoingMailboxMessageManager(Application.getContext(), getMailboxDao(),
			                                                                           getUndeliveredMailboxMessageNotificationManager()));
		}
		return outgoingMailboxMessageManager;
	}

	public static MailboxDao getMailboxDao() {
		if (mailboxDao == null) {
			mailboxDao = makeAware(new MailboxDao(Application.getContext()));
		}
		return mailboxDao;
	}

	public static UndeliveredMailboxMessageNotificationManager getUndeliveredMailboxMessageNotificationManager() {
		if (undeliveredMailboxMessageNotificationManager == null) {
			undeliveredMailboxMessageNotificationManager = makeAware(new UndeliveredMailboxMessageNotificationManager());
		}
		return undeliveredMailboxMessageNotificationManager;
	}

	public static ConfigurationManager getConfigurationManager() {
		if (configurationManager == null) {
	        // The configuration manager receives the shared parser, so getParser runs first and
	        // may create it.
	        configurationManager = makeAware(new ConfigurationManager(getParser()));
        }
        return configurationManager;
    }

	public static AdvertTypeManager getAdvertTypeManager() {
		if (advertTypeManager == null) {
	        advertTypeManager = makeAware(new AdvertTypeManager());
        }
        return advertTypeManager;
    }

	public static PriceTypeManager getPriceTypeManager() {
		if (priceTypeManager == null) {
	        priceTypeManager = makeAware(new PriceTypeManager());
        }
        return priceTypeManager;
    }

	public static SavedSearchesManager getSavedSearchesManager() {
		if (savedSearchesManager == null) {
	        // Uses the same shared parser instance as the configuration manager.
	        savedSearchesManager = makeAware(new SavedSearchesManager(getParser()));
        }
        return savedSearchesManager;
    }

    @Deprecated
	public static MarkedAdvertsStorage getAdvertStorage() {
		if (advertStorage == null) {
			// The lock is the MarkedAdvertsStorage class object, so creation of this singleton
			// does not contend with the caches, which lock PulseFactory.class.
			synchronized (MarkedAdvertsStorage.class) {
				if (advertStorage == null) {
			        advertStorage = makeAware(new MarkedAdvertsStorage(Application.getContext()));
		        }
			}
		}
		return advertStorage;
	}

	public static BookmarkAdvertManager getBookmarkAdvertManager() {
		if (bookmarkAdvertManager == null) {
			synchronized (BookmarkAdvertManager.class) {
				if (bookmarkAdvertManager == null) {
					bookmarkAdvertManager = makeAware(new BookmarkAdvertManager());
				}
			}
		}
		return bookmarkAdvertManager;
	}

	/**
	 * Four trackers are built and registered individually, then wrapped in one combined tracker,
	 * which is itself registered before being handed to the TrackerManager. Because each part goes
	 * through makeAware, each can receive configuration, settings or memory callbacks on its own.
	 */
	public static TrackerManager getTrackerManager() {
		if (trackerManager == null) {
			synchronized (TrackerManager.class) {
				if (trackerManager == null) {
					Context context = Application.getContext();
					// The Infonline tracker needs settings, configuration and local configuration,
					// so those singletons are created here if no earlier call built them.
					final InfonlineTrackerImpl ivwTracker = makeAware(new InfonlineTrackerImpl(context, getSettingsManager(),
					                                                                 getConfigurationManager(), getLocalConfiguration()));
					final GoogleAnalyticsTrackerImpl gaTracker = makeAware(new GoogleAnalyticsTrackerImpl(context, getRestClientManager()));
					final FacebookTrackerImpl facebookTracker = makeAware(new FacebookTrackerImpl(context));
					final AdjustTrackerImpl adjustTracker = makeAware(new AdjustTrackerImpl(context));
					trackerManager = makeAware(new TrackerManager(makeAware(
							new CombinedTrackerImpl(ivwTracker, gaTracker, facebookTracker, adjustTracker))));
				}
			}
		}
		return trackerManager;
	}

	/**
	 * Both concrete sources are created and registered, then combined with the legacy source
	 * passed first and the Google Play source second.
	 */
	public static LocationSource getLocationSource() {
		if (locationSource == null) {
			final LegacyLocationSource legacyLocationSource = makeAware(new LegacyLocationSource(Application.getContext()));
			final GooglePlayLocationSource googleLocationSource = makeAware(new GooglePlayLocationSource(Application.getContext()));
			locationSource = makeAware(new CombinedLocationSource(legacyLocationSource, googleLocationSource));
		}

		return locationSource;
	}

	public static LastLocationStore getLastLocationStore() {
		if (lastLocationStore == null) {
			// Wraps the shared location source, so the combined source is built first if it does
			// not exist yet.
			lastLocationStore = makeAware(new LastLocationStore(getLocationSource()));
		}

		return lastLocationStore;
	}

	public static AdvertsSourceShortcut getAdvertsSourceShortcut() {
		if (advertsSourceShortcut == null) {
			advertsSourceShortcut = makeAware(new AdvertsSourceShortcut());
		}

		return advertsSourceShortcut;
	}

	public static AdvertImagesShortcut getAdvertImagesShortcut() {
		if (advertImagesShortcut == null) {
			advertImagesShortcut = makeAware(new AdvertImagesShortcut());
		}

		return advertImagesShortcut;
	}

	public static ImageLoader getImageLoader() {
		if (imageLoader == null) {
			synchronized (ImageLoader.class) {
				if (imageLoader == null) {

					// Volley queue built by MarktVolley; the argument evaluates to 20 * 1024 *
					// 1024 = 20,971,520.
					final RequestQueue imageLoaderQueue = MarktVolley.newRequestQueue(20 * 1024 * 1024);
					// The bitmap cache is passed through makeAware on its own, so it can be
					// registered for memory trimming separately from the loader.
					final ImageLoader loader = new ImageLoader(imageLoaderQueue, makeAware(new BitmapLruCache()));
					// Volley's ImageLoader groups responses that arrive within this 50 ms window
					// and delivers them together instead of one by one.
					loader.setBatchedResponseDelay(50);
					imageLoader = makeAware(loader);
				}
			}
		}

		return imageLoader;
	}

    /**
     * Chooses the locale once: Locale.GERMANY if the runtime lists it among its available locales,
     * otherwise the device default, after logging a warning.
     */
    public static Locale getLocale() {
        if (locale == null) {
            synchronized (Locale.class) {
                if (locale == null) {
                    final Locale supportedLocales[] = Locale.getAvailableLocales();
                    final Locale desiredLocale = Locale.GERMANY;

                    // A non-negative index from CollectionUtils.indexOf means the German locale
                    // was found in the available list.
                    if (CollectionUtils.indexOf(supportedLocales, desiredLocale) >= 0) {
                        locale = desiredLocale;
                    } else {
                        Log.w(TAG, "German locale not supported, this is gonna be a funny ride.");
                        locale = Locale.getDefault();
                    }
                }
            }
        }
        return locale;
    }

	public static final RatingRequestManager getRatingRequestManager() {
		if (ratingRequestManager == null) {
			synchronized (RatingRequestManager.class) {
				if (ratingRequestManager == null) {
					ratingRequestManager = makeAware(new RatingRequestManager());
				}
			}
		}
		return ratingRequestManager;
	}

	public static InterstitialManager getInterstitialManager() {
		if (interstitialManager == null) {
			synchronized (InterstitialManager.class) {
				if (interstitialManager == null) {
					interstitialManager = makeAware(new InterstitialManager());
				}
			}
		}
		return interstitialManager;
	}

	public static final PiggybackDataHandler getPiggybackDataHandler() {
		if (piggybackDataHandler == null) {
			synchronized (PiggybackDataHandler.class) {
				if (piggybackDataHandler == null) {
					piggybackDataHandler = makeAware(new PiggybackDataHandler(getUserManager(), getRatingRequestManager(), getMailboxManager()));
				}
			}
		}
		return piggybackDataHandler;
	}

    public static final Cache<ArrayList<Category>> getRootCategoriesCache() {
        if (rootCategoriesCache == null) {
            synchronized (PulseFactory.class) {
                if (rootCategoriesCache == null) {
                    // Memory-and-disk cache under the name "rootCategories"; the constant weigher
                    // gives every entry the weight 1, and the last argument is 10 minutes in
                    // milliseconds, 600,000.
                    rootCategoriesCache = makeAware(Cache.<ArrayList<Category>>newMemoryAndDiskCache("rootCategories", 100, CacheWeighers.<String, ArrayList<Category>>getConstantWeigher(1),
                                                                                                      TimeUnit.MINUTES
                                                                                                              .toMillis(10)));
                }
            }
        }
        return rootCategoriesCache;
    }

    public static final Cache<ArrayList<Category>> getSubCategoriesCache() {
        if (subCategoriesCache == null) {
            synchronized (PulseFactory.class) {
                if (subCategoriesCache == null) {
                    // Built the same way as the root categories cache: weight 1 per entry, 100 as
                    // the second argument, and 600,000 ms as the time argument.
                    subCategoriesCache = makeAware(Cache.<ArrayList<Category>>newMemoryAndDiskCache("subCategories", 100, CacheWeighers.<String, ArrayList<Category>>getConstantWeigher(1),
                                                                                                     TimeUnit.MINUTES
                                                                                                              .toMillis(10)));
                }
            }
        }
        return subCategoriesCache;
    }

    public static final Cache<ArrayList<GenericAttributeDefinition>> getGenericAttributesCache() {
        if (genericAttributesCache == null) {
            synchronized (PulseFactory.class) {
                if (genericAttributesCache == null) {
                    // Same parameters as the category caches, but for generic attribute
                    // definitions under its own name.
                    genericAttributesCache = makeAware(Cache.<ArrayList<GenericAttributeDefinition>>newMemoryAndDiskCache("genericAttributes", 100, CacheWeighers
                            .<String, ArrayList<GenericAttributeDefinition>>getConstantWeigher(1), TimeUnit.MINUTES.toMillis(10)));
                }
            }
        }
        return genericAttributesCache;
    }

	public static final Cache<GetUsersAdvertsResult> getUsersAdvertsCache() {
		if (usersAdvertsCache == null) {
			synchronized (PulseFactory.class) {
				if (usersAdvertsCache == null) {
					// Disk-only cache, unlike the category caches, with a time argument of 10
					// minutes, 600,000 ms.
					usersAdvertsCache = makeAware(Cache.<GetUsersAdvertsResult>newDiskCache("usersAdverts", TimeUnit.MINUTES.toMillis(10)));
				}
			}
		}
		return usersAdvertsCache;
	}

	public static final Cache<MailboxManager.MailboxFilteredThreadResults> getMailboxFilteredThreadsCache() {
		if (mailboxFilteredThreadsCache == null) {
			synchronized (PulseFactory.class) {
				if (mailboxFilteredThreadsCache == null) {
					// Disk cache with a time argument of 5 days, 5 * 86,400,000 = 432,000,000 ms.
					mailboxFilteredThreadsCache = makeAware(Cache.<MailboxManager.MailboxFilteredThreadResults>newDiskCache("mailboxFilteredThreads", TimeUnit.DAYS.toMillis(5)));
				}
			}
		}
		return mailboxFilteredThreadsCache;
	}

    public static final Cache<MailboxThreadMessages> getMailboxThreadMessagesCache() {
        if (mailboxThreadMessagesCache == null) {
            synchronized (PulseFactory.class) {
                if (mailboxThreadMessagesCache == null) {
                    // Same 5-day value, 432,000,000 ms, as the filtered threads cache, but under a
                    // separate name.
                    mailboxThreadMessagesCache = makeAware(Cache.<MailboxThreadMessages>newDiskCache("mailboxThreadMessages", TimeUnit.DAYS.toMillis(5)));
                }
            }
        }
        return mailboxThreadMessagesCache;
    }

	public static final Cache<StartPageConfiguration> getStartPageConfigurationStore() {
		if (startPageConfigurationStore == null) {
			synchronized (PulseFactory.class) {
				if (startPageConfigurationStore == null) {
					// Built with newDiskStore rather than newDiskCache; the time argument is 4
					// days, 345,600,000 ms.
					startPageConfigurationStore = makeAware(Cache.<StartPageConfiguration>newDiskStore("startPageConfiguration", TimeUnit.DAYS.toMillis(4)));
				}
			}
		}
		return startPageConfigurationStore;
	}

	/**
	 * The function is kept and built again whenever radiusMax differs from the value it was
	 * built with. The mapping is
	 * quadratic: seek position 30 gives 900 / 100 = 9, and 55 gives 3025 / 100 = 30.25, rounded up
	 * to 31, then capped at radiusMax.
	 */
	public static NumberSlider.SeekBarScalingFunction getRadiusInputScalingFunction(final int radiusMax) {
		// Calling with a different maximum replaces the stored function, so a caller that still
		// holds the old one keeps the old cap.
		if (radiusInputScalingFunction == null || radiusInputScalingMax != radiusMax) {
			// Updated before the new function is built so that a later call with the same maximum
			// takes the reuse path.
			radiusInputScalingMax = radiusMax;
			// The anonymous function captures the radiusMax parameter of this call, not the static
			// field, so its cap stays fixed even after the field changes.
			radiusInputScalingFunction = makeAware(new NumberSlider.SeekBarScalingFunction() {
				@Override
				public int getScaledSeekPosition(final int seekPosition) {
					// Only the forward mapping is capped. With radiusMax 25, seek position 55
					// gives ceil(30.25) = 31 before the cap and 25 after it.
					return ((int)Math.min(Math.ceil(Math.pow(seekPosition, 2) / 100), radiusMax));
				}

				@Override
				public int getSeekPosition(final int scaledSeekPosition) {
					// Inverse mapping with rounding up: 9 gives sqrt(900) = 30 exactly, while 31
					// gives sqrt(3100) ≈ 55.68, rounded to 56. A round trip 55 to 31 to 56 can
					// therefore move the position by one.
					return ((int) Math.ceil(Math.sqrt(scaledSeekPosition * 100)));
				}
			});
		}

		return radiusInputScalingFunction;
	}

	public static PersistentSearchParams getPersistentSearchParams() {
		if (persistentSearchParams == null) {
			persistentSearchParams = makeAware(new PersistentSearchParams());
		}
		return persistentSearchParams;
	}

    public static SettingsManager getSettingsManager() {
		if (settingsManager == null) {
			synchronized (SettingsManager.class) {
				if (settingsManager == null) {
					settingsManager = makeAware(new SettingsManager(Application.getContext()));
				}
			}
		}

		return settingsManager;
	}

    public static MarktExceptionParser getExceptionParser() {
		if (exceptionParser == null) {
			synchronized (MarktExceptionParser.class) {
				if (exceptionParser == null) {
					// An immutable single-element collection holding the package prefix passed to
					// the exception parser.
					Collection<String> packagesToTrack = Collections.singleton("de.calrovan");
					exceptionParser = makeAware(new MarktExceptionParser(Application.getContext(), packagesToTrack));
				}
			}
		}

		return exceptionParser;
	}

	public static MarktPersistentCookieStore getPersistentCookieStore() {
		if (marktPersistentCookieStore == null) {
			synchronized (MarktPersistentCookieStore.class) {
				if (marktPersistentCookieStore == null) {
					marktPersistentCookieStore = makeAware(new MarktPersistentCookieStore());
				}
			}
		}

		return marktPersistentCookieStore;
	}

	public static NewVersionInfoManager getNewVersionInfoManager() {
		if (newVersionInfoManager == null) {
			synchronized (NewVersionInfoManager.class) {
				if (newVersionInfoManager == null) {
					newVersionInfoManager = makeAware(new NewVersionInfoManager(Application.getContext()));
				}
			}

		}

		return newVersionInfoManager;
	}

	public static HelpCardManager getHelpCardManager() {
		if (helpCardManager == null) {
			synchronized (HelpCardManager.class) {
				if (helpCardManager == null) {
					helpCardManager = makeAware(new HelpCardManager());
				}
			}
		}

		return helpCardManager;
	}

	public static LocalConfiguration getLocalConfiguration() {
		if (localConfiguration == null) {
			synchronized (LocalConfiguration.class) {
				if (localConfiguration == null) {
					localConfiguration = makeAware(new LocalConfiguration(Application.getContext()));
				}
			}
		}

		return localConfiguration;
	}

	/**
	 * The three interface checks are independent, so an object implementing several interfaces
	 * gets every matching registration. Objects implementing none are returned untouched.
	 * Returning the argument typed as T lets getters wrap constructor calls inline.
	 */
	private static <T> T makeAware(final T awareBean) {
		if (awareBean instanceof ConfigurationChangeAware) {
			makeConfigurationChangeAware((ConfigurationChangeAware)awareBean);
		}
		if (awareBean instanceof SettingsChangeAware) {
			makeSettingsChangeAware((SettingsChangeAware) awareBean);
		}
		if (awareBean instanceof MemoryAware) {
			makeMemoryAware((MemoryAware) awareBean);
		}
		return awareBean;
	}

	private static void makeSettingsChangeAware(final SettingsChangeAware awareBean) {
	    // Creates the settings manager if needed, because any settings-aware object must be
	    // attached to the shared instance.
	    final SettingsManager settingsManager = getSettingsManager();

		// The first callback is posted to the main looper instead of being called directly. It
		// therefore runs later on the UI thread, after this method returns, and gives the object
		// the current settings even if no change is ever reported.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// Passes null as the second argument for this initial call; registered change
				// notifications come from the settings manager itself.
				awareBean.onSettingsChanged(settingsManager, null);
			}
		});

		settingsManager.registerSettingsChangeListener(awareBean);
	}

	private static void makeConfigurationChangeAware(final ConfigurationChangeAware awareBean) {
		// The receiver is registered with the local broadcast manager, so only broadcasts sent
		// within the app through LocalBroadcastManager with this action reach it.
		final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(Application.getContext());
		localBroadcastManager.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				// The receiver ignores the intent's contents and reads the current configuration
				// from the configuration manager each time a broadcast arrives.
				awareBean.onConfigurationChange(getConfigurationManager().getConfiguration());
			}
		}, new IntentFilter("de.calrovan.android.classifieds.intents.action.CONFIGURATION_CHANGED"));
		ConfigurationManager configurationManager = getConfigurationManager();
		// If a configuration is already loaded, the object receives it immediately on the calling
		// thread. Otherwise its first update waits for the next broadcast.
		if (configurationManager.isConfigurationAvailable()) {
			awareBean.onConfigurationChange(configurationManager.getConfiguration());
		}
	}

	private static void makeMemoryAware(final MemoryAware awareBean) {
		// The object is appended, so dispatchTrimMemory notifies objects in the order they were
		// created.
		memoryAwarePulses.add(awareBean);
	}

	/**
	 * Forwards the trim level to every registered memory-aware object, such as caches, trackers
	 * and the image loader.
	 */
	public static void dispatchTrimMemory(int level) {
		// The list lock is held for the whole loop, as Collections.synchronizedList requires for
		// iteration, so objects registered on other threads wait until dispatch ends.
		synchronized (memoryAwarePulses) {
			for (MemoryAware memoryAware : memoryAwarePulses) {
				memoryAware.onTrimMemory(level);
			}
		}
	}
}
