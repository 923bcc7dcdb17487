/*
 * Turns a JSON product feed into Product objects using Gson's streaming JsonReader, which must sit
 * at the start of the top-level object. The expected shape is an object whose "products" array
 * holds, as its first element, an object with a "product" array of product objects; every other
 * key and element is skipped. Each product object becomes one Product: mapped fields become
 * attributes, the brand is prefixed onto the name and the short code becomes the product code.
 * Subclasses can change the field mapping, the inner array reading and the final per-product step.
 */
package com.norsazo.cooper.infrastructure;

import com.norsazo.product.Product;
import com.norsazo.product.Product.Attribute;
import com.norsazo.product.ProductParser;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class ProductParserDuluxUK extends ProductParser {

	@Override
	public List<Product> readProductsArray(JsonReader jsonReader)
			throws java.io.IOException {
		// Returned as an empty immutable list when the object has no "products" key; if the key
		// appears twice, the last one wins.
		List<Product> products = ImmutableList.of();
		jsonReader.beginObject();
		while (jsonReader.hasNext()) {
			String name = jsonReader.nextName();
			if (name.equals("products"))
				products = readerOuterProductsArray(jsonReader);
			else
				jsonReader.skipValue();
		}
		jsonReader.endObject();
		return products;
	}

	private List<Product> readerOuterProductsArray(JsonReader jsonReader)
			throws java.io.IOException {
		List<Product> products = ImmutableList.of();
		// Only the first array element is read, and it must be an object.
		jsonReader.beginArray();
		jsonReader.beginObject();
		while (jsonReader.hasNext()) {
			String name = jsonReader.nextName();
			if (name.equals("product"))
				products = readInnerProductsArray(jsonReader);
			else
				jsonReader.skipValue();
		}
		jsonReader.endObject();
		// Skipping the remaining elements leaves the reader at the array's end, so endArray
		// succeeds.
		while (jsonReader.hasNext())
			jsonReader.skipValue();

		jsonReader.endArray();
		return products;
	}

	protected List<Product> readInnerProductsArray(JsonReader jsonReader) throws IOException {
		// Mutable, unlike the empty immutable defaults above, so overrides can add to it.
		List<Product> products = Lists.newArrayList();
		jsonReader.beginArray();
		while (jsonReader.hasNext())
			products.add(readProductObject(jsonReader));
		jsonReader.endArray();
		return products;
	}

	private Product readProductObject(JsonReader jsonReader) throws IOException {
		Map<Attribute, String> values = Maps.newHashMap();
		// Keys are exact, case-sensitive JSON field names.
		Map<String, Attribute> attributeMap = createAttributeMap();
		String prefixToAdd = null, productCode = null;
		jsonReader.beginObject();
		while (jsonReader.hasNext()) {
			String fieldName = jsonReader.nextName();
			switch (fieldName) {
			case "PRODUCT_BENEFITS":
				String value = jsonReader.nextString();
				// Blank or whitespace-only benefit strings are dropped; others are split on '|'
				// and rebuilt by the inherited createBenefitsString.
				if (value.trim().length() > 0)
					values.put(
							Attribute.PRODUCT_BENEFITS,
							createBenefitsString(parseProductBenefits(value)));
				break;
			case "BRAND": 
				// The brand is not stored as an attribute; it is only used to prefix the name
				// below.
				prefixToAdd = jsonReader.nextString();
				break;
			case "SHORTCODE": 
				productCode = jsonReader.nextString();
				break;
			default:
				// Unmapped fields must be skipped with skipValue so the reader stays aligned on
				// the next field name.
				Attribute attribute = attributeMap.get(fieldName);
				if (attribute != null)
					values.put(attribute, jsonReader.nextString());
				else
					jsonReader.skipValue();
				break;
			}
		}
		jsonReader.endObject();

		// Append the brand onto the product name if it doesn't already exist
		String productName = values.get(Attribute.PRODUCT_NAME);
		// Case-sensitive check: brand "Acme" with name "Trade Paint" becomes "Acme Trade Paint",
		// while "Acme Trade Paint" stays unchanged.
		if ((prefixToAdd != null) && !productName.startsWith(prefixToAdd))
			values.put(Attribute.PRODUCT_NAME, prefixToAdd + " "
					+ productName);

		Product product = new Product(productCode, null, null, false);
		// Attributes are copied in HashMap order, so no ordering between them can be relied on.
		for (Map.Entry<Attribute, String> entry : values.entrySet())
			product.setAttributeValue(entry.getKey(), entry.getValue());

		return hookPostProcessProduct(product);
	}

	private Collection<String> parseProductBenefits(String value) {
		// The pipe is escaped because split takes a regex; "Tough|Washable" gives two items,
		// "A||B" keeps an empty middle item, and trailing empty items are dropped.
		String[] benefits = value.split("\\|");
		return Arrays.asList(benefits);
	}

	protected Map<String, Attribute> createAttributeMap() {
		// The builder's build() rejects duplicate keys, so each JSON field name may appear only
		// once here.
		return new ImmutableMap.Builder<String, Attribute>()
				.put("NAME", Attribute.PRODUCT_NAME)
				.put("SMALLIMAGEURL", Attribute.SMALL_PACKSHOT_URL)
				.put("LARGEIMAGEURL", Attribute.LARGE_PACKSHOT_URL)
				.put("SHORTDESCRIPTION", Attribute.PRODUCT_DESCRIPTION)
				.put("PACK_SIZES", Attribute.PACK_SIZES)
				.put("COVERAGE", Attribute.COVERAGE)
				.put("APPLICATION_METHOD", Attribute.APPLICATION_METHOD)
				.put("NUMBER_COATS", Attribute.NUMBER_OF_COATS)
				.put("CLEANING_UP", Attribute.CLEANING_UP)
				.put("DRYING_TIME", Attribute.DRYING_TIME)
				.put("DATASHEET", Attribute.PRODUCT_DATASHEET_URL)
				.put("SAFETY_DATASHEET", Attribute.SAFETY_DATASHEET_URL)
				.build();
	}

	/**
	 * Runs once per parsed product; overrides may return a modified or replacement Product.
	 */
	protected Product hookPostProcessProduct(Product product) {
		//Nothing to do in the default implementation of the hook
		return product;
	}

}
