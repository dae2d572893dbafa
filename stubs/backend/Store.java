package backend;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.fenravia.echengma.domain.CardOrder;
import com.fenravia.echengma.domain.Comment;
import com.fenravia.echengma.domain.Express;
import com.fenravia.echengma.domain.Order;
import com.fenravia.echengma.domain.Card;
import com.fenravia.echengma.domain.Meal;
import com.fenravia.echengma.domain.MealCategory;
import com.fenravia.echengma.domain.Other;
import com.fenravia.echengma.domain.Seller;
import com.fenravia.echengma.domain.User2;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.GsonBuilder;

/**
 * The backend's data, in memory: the app's domain objects, seeded from one JSON file.
 * Callers lock on the store (the dispatcher does for every action).
 */
public class Store {

	/** Class.field never sent to the app: back links (cycles), the category's meal index, passwords. */
	static final Set<String> HIDDEN = new HashSet<String>(Arrays.asList(
			"StateAndStep.order", "StateAndStep.express", "StateAndStep.cardOrder",
			"Card.parent", "Card.children", "Card.cardOrder",
			"Meal.seller", "Meal.mealCategory", "Meal.orders", "Meal.amountOfOrderMeals",
			"MealCategory.meals", "User2.password"));

	public final List<User2> users = new ArrayList<User2>();
	public final List<Seller> sellers = new ArrayList<Seller>();
	/** Seller id → its meal categories in menu order; each category holds its meals. */
	public final Map<Long, List<MealCategory>> menus = new HashMap<Long, List<MealCategory>>();
	/** Banners (type 3) and other settings rows. */
	public final List<Other> others = new ArrayList<Other>();
	/** Card types; their children are the single cards (state 0 unsold, 1 sold). */
	public final List<Card> cards = new ArrayList<Card>();
	/** Phone → the last verify code sent to it. */
	public final Map<String, String> verifyCodes = new LinkedHashMap<String, String>();
	/** The query string of the last request (what a proxy or log sees of it), or null. */
	public String lastQuery;
	/** seller_list: msg "tbTip" with this text when non-empty (shown once per app start). */
	public String tbTip;
	/** seller_list: msg "tbStop" with this text when non-empty (service shut down). */
	public String tbStop;
	/** Express service switch: "1" open, "0" closed. */
	public String expressOn;
	/** The current release; seller_list answers androidNeedUpdate "1" below it. */
	public int androidVersionCode;
	/** Meal orders, parcel requests and card orders as placed; each knows its buyer. */
	public final List<Order> orders = new ArrayList<Order>();
	public final List<Express> expresses = new ArrayList<Express>();
	public final List<CardOrder> cardOrders = new ArrayList<CardOrder>();
	/** Comments by what they are about: "seller:ID" (meal orders), "express", "cardOrder". */
	public final Map<String, List<Comment>> comments = new HashMap<String, List<Comment>>();
	/** Card order id → the card type it buys (a single card is taken from it once the order is paid). */
	public final Map<Long, Card> cardTypes = new HashMap<Long, Card>();
	private long lastId = 1000;

	/** The seed file's shape. */
	static class Seed {
		List<User2> users;
		List<SellerSeed> sellers;
		List<Other> others;
		List<Card> cards;
		String tbTip;
		String tbStop;
		String expressOn;
		int androidVersionCode;
	}

	static class SellerSeed {
		Seller seller;
		List<MealCategory> categories;
	}

	Store(String seedPath) throws IOException {
		Seed seed;
		try (Reader in = Files.newBufferedReader(Paths.get(seedPath), StandardCharsets.UTF_8)) {
			seed = new GsonBuilder().setExclusionStrategies(new ExclusionStrategy() {
				@Override
				public boolean shouldSkipField(FieldAttributes f) {
					return f.getName().equals("df");
				}

				@Override
				public boolean shouldSkipClass(Class<?> clazz) {
					return false;
				}
			}).create().fromJson(in, Seed.class);
		}
		users.addAll(seed.users);
		for (SellerSeed s : seed.sellers) {
			sellers.add(s.seller);
			menus.put(s.seller.getId(), s.categories);
			for (MealCategory category : s.categories) {
				for (Meal meal : category.getMeals()) {
					meal.setSeller(s.seller);
					meal.setMealCategory(category);
				}
			}
		}
		others.addAll(seed.others);
		cards.addAll(seed.cards);
		for (Card type : cards) {
			for (Card card : type.getChildren()) {
				card.setParent(type);
			}
		}
		tbTip = seed.tbTip;
		tbStop = seed.tbStop;
		expressOn = seed.expressOn;
		androidVersionCode = seed.androidVersionCode;
	}

	/** A fresh id, above every seeded one. */
	public long newId() {
		return ++lastId;
	}

	public User2 user(String telphone) {
		for (User2 user : users) {
			if (user.getTelphone().equals(telphone)) {
				return user;
			}
		}
		return null;
	}

	public User2 user(Long id) {
		for (User2 user : users) {
			if (user.getId().equals(id)) {
				return user;
			}
		}
		return null;
	}

	public Seller seller(long id) {
		for (Seller seller : sellers) {
			if (seller.getId() == id) {
				return seller;
			}
		}
		return null;
	}
}
