/*
 * Loads and stores lists of reference objects of type T. In local mode they come from a JSON file
 * under the user's home directory; otherwise they come from a REST endpoint. An implementation
 * supplies only getRefName, and both the endpoint path and the file name are derived from it.
 * getList passes the parsed list to a callback, directly for the file and from a background
 * CommonTask for the server. saveList writes the file, and getByID fetches one item from the
 * server. Instances of T are built by reflection from the implementing class's type argument.
 */
package com.oe.common.services.references;

import com.oe.common.Const;
import com.oe.common.model.references.CommonReference;
import com.oe.common.services.RestClient;
import com.oe.common.tasks.CommonTask;
import com.oe.common.util.HttpUtil;
import com.oe.common.util.LoginTaskUtil;
import com.oe.common.util.TaskUtil;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.ws.rs.core.Response;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface IReferenceService<T extends CommonReference> {
	/**
	 * Interface fields are implicitly static and final, so this logger, client and path are shared
	 * by every implementation.
	 */
	Logger log = LoggerFactory.getLogger(RestClient.class);

	RestClient client = RestClient.getInstance();

	Path homePath = Paths.get(System.getProperty("user.home"), ".example-vendor/jca", "references");

	String xml = ".xml";

	String getRefName();

	default String getApiUrl() {
		return "v1/" + getRefName();
	}

	/**
	 * For a reference name such as units, the file is homePath/units.xml, and it holds a JSON
	 * array rather than XML.
	 */
	default File refFile() {
		return Paths.get(homePath.toString(), getRefName() + xml).toFile();
	}

	default void getList(Consumer<List<T>> callback) throws Exception {
		if (Const.isLocalMode()) {
			if (!refFile().exists() && !refFile().getParentFile().mkdirs() && !refFile().createNewFile()) {
				log.error("Can't create reference file " + refFile().getAbsolutePath());
			} else {
				List<T> res = new ArrayList<>();
				if (!refFile().exists()) {
					return;
				}
				String jsonText = FileUtils.readFileToString(refFile(), Charset.forName("UTF-8"));
				// An empty file returns without invoking the callback. Non-empty text must be a
				// JSON array of objects, or the parse or cast throws out of getList.
				if (jsonText.isEmpty()) {
					return;
				}
				JSONArray jsonArray = new JSONArray(jsonText);
				for (Object o : jsonArray) {
					JSONObject json = (JSONObject) o;
					res.add(createReferenceInstance(json));
				}
				callback.accept(res);
			}
		} else {
			CommonTask<List<T>> task = new CommonTask<List<T>>(getClass().getSimpleName(), "get_list", getRefName()) {
				@Override
				protected List<T> call() throws Exception {
					LoginTaskUtil.freshenAuthenticated();
					Class<T> referenceClass = getReferenceClass();
					List<T> res = new ArrayList<>();
					Response response = client.buildRequest(getApiUrl()).get();
					String result = HttpUtil.getResult(response);
					if (result.startsWith("[")) { // Only a plain JSON array of references is accepted, no wrapping or
						// additional info
						JSONArray array = new JSONArray(result);
						// Elements that cannot be instantiated are logged and skipped, so the list
						// may be shorter than the array. A response not starting with [ yields an
						// empty list.
						array.forEach(obj -> {
							JSONObject json = (JSONObject) obj;
							try {
								T instance = createReferenceInstance(json);
								res.add(instance);
							} catch (InstantiationException | IllegalAccessException | InvocationTargetException
									| NoSuchMethodException e) {
								log.error("Error instantiating reference class: " + referenceClass.getName(), e);
							}
						});
					}
					return res;
				}
			};
			// The callback runs only when the task succeeds; a failed task never calls it.
			task.setOnSucceeded(event -> {
				if (callback != null) {
					callback.accept(task.getValue());
				}
			});

			TaskUtil.start(task);
		}
	}

	default void saveList(List<T> list) {
		// The assert is checked only when assertions are enabled on the JVM.
		assert Const.isLocalMode();
		// Entries are deduplicated by trimmed name and the first one is kept, so names A and " A "
		// produce one entry.
		List<String> uniques = new ArrayList<>();
		JSONArray array=new JSONArray();
		for (T ref : list) {
			if (!uniques.contains(ref.getName().trim())) {
				array.put(ref.toJson());
				uniques.add(ref.getName().trim());
			}
		}
		try {
			// toString(5) indents the JSON by five spaces. A write failure is logged and not
			// rethrown.
			FileUtils.writeStringToFile(refFile(), array.toString(5), StandardCharsets.UTF_8);
		} catch (IOException e) {
			log.error("Error writing reference to local file", e);
		}
	}

	/**
	 * Any failure from the request, the JSON parse or the reflective constructor is logged, and
	 * null is returned.
	 */
	default T getByID(long id) {
		try {
			LoginTaskUtil.freshenAuthenticated();
			String result = HttpUtil.getResult(client.buildRequest(getApiUrl() + "/" + id).get());
			return createReferenceInstance(new JSONObject(result));
		} catch (Exception e) {
			log.error("Error getting reference by ID for class " + getReferenceClass().getName(), e);
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	default Class<T> getReferenceClass() {
		// Starts from the first generic interface and takes the last one whose raw type is
		// IReferenceService. The implementing class must itself declare IReferenceService with a
		// concrete class argument, or the casts below fail.
		Type type = this.getClass().getGenericInterfaces()[0];
		for (int i = 0; i < this.getClass().getGenericInterfaces().length; i++) {
			if (this.getClass().getGenericInterfaces()[i] instanceof ParameterizedType
					&& ((ParameterizedType) this.getClass().getGenericInterfaces()[i]).getRawType()
							.equals(IReferenceService.class)) {
				type = this.getClass().getGenericInterfaces()[i];
			}
		}
		return (Class<T>) ((ParameterizedType) type).getActualTypeArguments()[0];
	}

	default T createReferenceInstance(JSONObject json) throws NoSuchMethodException, IllegalAccessException,
			InvocationTargetException, InstantiationException {
		// getConstructor finds only public constructors, so T needs a public constructor that
		// takes a JSONObject.
		return getReferenceClass().getConstructor(JSONObject.class).newInstance(json);
	}

	default T createReferenceInstance(String string) throws NoSuchMethodException, IllegalAccessException,
			InvocationTargetException, InstantiationException {
		return getReferenceClass().getConstructor(String.class).newInstance(string);
	}

}
