/*
 * Exposes a ScriptContext to scripts through the RSBContext interface, wrapping its ScriptItems in
 * ItemWrapper objects. Output and meta wrappers are marked writable and input wrappers are not;
 * the call overloads use that flag to refuse a read-only item as an output or meta target. Every
 * call overload delegates to ScriptContext.execute, which pushes the supplied items onto the
 * context's stacks only while the call runs. Scripts fill output attributes and then call
 * pushItem, which hands the output to the current operation and clears it for the next item.
 */
package GalteDex;

import java.util.Vector;

import belvomex.RSBCallback;
import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBItem;

public class ContextAdapter implements RSBContext {
	private Operation operation = null;
	private ScriptContext context = null;
	private ItemWrapper inputItem = null;

	/**
	 * Takes the tops of the context's output, input and meta stacks and the current operation
	 * once, when the adapter is built. Items pushed on the context later are not seen here. A null
	 * top entry leaves the matching field null.
	 */
	public ContextAdapter(ScriptContext context) {
		this.context = context;
		ScriptItem output = context.peekOutput();
		if (output != null) {
			outputItem = new ItemWrapper(output);
			outputItem.setWritable(true);
		}
		ScriptItem input = context.peekInput();
		if (input != null) {
			inputItem = new ItemWrapper(input);
		}
		ScriptItem meta = context.peekMeta();
		if (meta != null) {
			metaItem = new ItemWrapper(meta);
			metaItem.setWritable(true);
		}
		operation = context.peekOperation();
	}

	/**
	 * Uses the given wrappers as they are and marks output and meta writable, so both must be
	 * non-null here.
	 */
	public ContextAdapter(ScriptContext context, ItemWrapper input,
			ItemWrapper output, ItemWrapper meta, Operation op) {
		this.context = context;
		this.outputItem = output;
		this.outputItem.setWritable(true);
		this.inputItem = input;
		this.metaItem = meta;
		this.metaItem.setWritable(true);
		this.operation = op;
	}

	private ItemWrapper metaItem = null;
	private ItemWrapper outputItem = null;

	/**
	 * Passing nulls makes execute push nothing, so the called operation sees the caller's current
	 * input, output and meta.
	 */
	public void call(String operation) {
		if (operation == null) {
			throw new RSBException("rsb:call",
					"The operation name cannot be null.");
		}
		context.execute(operation, null, null, null, null);
	}

	public void call(String operation, RSBItem input) {
		if (operation == null) {
			throw new RSBException("rsb:call",
					"The operation name cannot be null.");
		}
		// A missing input becomes a fresh empty item, so the callee does not inherit the caller's
		// input.
		if (input == null) {
			input = new ItemWrapper(new ScriptItem());
		}
		// Only an ItemWrapper carries the ScriptItem record that execute needs; any other RSBItem
		// implementation is rejected.
		if (input instanceof ItemWrapper) {
			ItemWrapper input_wrap = (ItemWrapper) input;

			context.execute(operation, input_wrap.getRecord(), null, null, null);

		} else {
			throw new RSBException("rsb:call",
					"The input item used with the call is not a valid BelvoMex item.");
		}
	}

	public void call(String operation, RSBItem input, RSBCallback callback) {
		if (operation == null) {
			throw new RSBException("rsb:call",
					"The operation name cannot be null.");
		}
		if (input == null) {
			input = new ItemWrapper(new ScriptItem());
		}
		if (input instanceof ItemWrapper) {
			ItemWrapper input_wrap = (ItemWrapper) input;
			// execute pushes the callback as the current operation for the call's duration, and a
			// ContextAdapter built inside the call takes it as its operation.
			context.execute(operation, input_wrap.getRecord(), new CallbackOperation(callback), null, null);

		} else {
			throw new RSBException("rsb:call",
					"The input item used with the call is not a valid BelvoMex item.");
		}
	}

	public void call(String operation, RSBItem input, RSBCallback callback,
			RSBItem output_item) {
		if (operation == null) {
			throw new RSBException("rsb:call",
					"The operation name cannot be null.");
		}
		if (input == null) {
			input = new ItemWrapper(new ScriptItem());
		}
		// A null output gets a fresh writable item so the check below passes; nothing outside this
		// method keeps a reference to it.
		if (output_item == null) {
			output_item = new ItemWrapper(new ScriptItem());
			((ItemWrapper) output_item).setWritable(true);
		}
		if (input instanceof ItemWrapper) {
			ItemWrapper input_wrap = (ItemWrapper) input;

			if (output_item instanceof ItemWrapper) {
				ItemWrapper output_wrap = (ItemWrapper) output_item;
				// Input wrappers are never marked writable, so this stops a script passing its own
				// input as the place the callee writes results.
				if (!output_wrap.isWritable()) {
					throw new RSBException("rsb:call",
							"Input item cannot be used as an output item for another operation.");
				}
				context.execute(operation, input_wrap.getRecord(), new CallbackOperation(callback),
						output_wrap.getRecord(), null);

			} else {
				throw new RSBException("rsb:call",
						"The input item used with the call is not a valid BelvoMex item.");
			}

		} else {
			throw new RSBException("rsb:call",
					"The input item used with the call is not a valid BelvoMex item.");
		}
	}

	public void call(String operation, RSBItem input, RSBCallback callback,
			RSBItem output_item, RSBItem meta_item) {

		if (operation == null) {
			throw new RSBException("rsb:call",
					"The operation name cannot be null.");
		}
		if (input == null) {
			input = new ItemWrapper(new ScriptItem());
		}
		if (output_item == null) {
			output_item = new ItemWrapper(new ScriptItem());
			((ItemWrapper) output_item).setWritable(true);
		}
		if (meta_item == null) {
			meta_item = new ItemWrapper(new ScriptItem());
			((ItemWrapper) meta_item).setWritable(true);
		}
		if (input instanceof ItemWrapper) {
			ItemWrapper input_wrap = (ItemWrapper) input;

			if (output_item instanceof ItemWrapper) {
				ItemWrapper output_wrap = (ItemWrapper) output_item;

				if (meta_item instanceof ItemWrapper) {
					ItemWrapper meta_wrap = (ItemWrapper) meta_item;
					if (!output_wrap.isWritable()) {
						throw new RSBException("rsb:call",
								"Input item cannot be used as an output item for another operation.");
					}

					if (!meta_wrap.isWritable()) {
						throw new RSBException("rsb:call",
								"Input item cannot be used as an output item for another operation.");
					}
					context.execute(operation, input_wrap.getRecord(), new CallbackOperation(callback),
							output_wrap.getRecord(), meta_wrap.getRecord());

				} else {
					throw new RSBException("rsb:call",
							"The input item used with the call is not a valid BelvoMex item.");
				}

			} else {
				throw new RSBException("rsb:call",
						"The input item used with the call is not a valid BelvoMex item.");
			}

		} else {
			throw new RSBException("rsb:call",
					"The input item used with the call is not a valid BelvoMex item.");
		}
	}

	/**
	 * pushItem passes "*" here to empty the output after each push.
	 */
	public void clear(String expression) {

		outputItem.clearAttrs(expression);

	}

	/**
	 * Created items are writable, so they may be passed to call as output or meta.
	 */
	public RSBItem createItem() {

		ItemWrapper result = new ItemWrapper(new ScriptItem());
		result.setWritable(true);
		return result;

	}

	public ScriptContext getContext() {

		return this.context;

	}

	/**
	 * Runs a feed call on feed_path, bound to the call name on top of the context's callNames
	 * stack, with item pushed as input when one is given. Element 0 of the results is copied into
	 * this adapter's meta item, and elements from 1 on become the returned items: for example, a
	 * results vector of size 4 yields 3 items. A null response, or one of size 0 or 1, returns an
	 * empty array and leaves meta unchanged.
	 */
	public RSBItem[] getFeed(String feed_path, RSBItem item) {

		RSBItem[] result = new RSBItem[0];
		FeedCall p = new FeedCall(
				(String) context.callNames.peek(), feed_path);
		p.mode = FeedCall.FEED;

		try {
			if (item != null) {
				p.hasInput = true;
				context.pushInput(((ItemWrapper) item).getRecord());
			} else {
				p.hasInput = false;
			}

			p.execute(context);

			Vector response = p.results();
			if (response != null && response.size() > 1) {

				metaItem.copyFrom(new ItemWrapper((ScriptItem) response.get(0)));
				result = new RSBItem[response.size() - 1];
				for (int pos = 1; pos < response.size(); pos++) {
					result[pos - 1] = new ItemWrapper((ScriptItem) response
							.elementAt(pos));
				}
			}
		} finally {
			// Pops only when a push happened, keeping the input stack balanced even when the feed
			// call throws.
			if (item != null) {
				context.popInput();
			}
		}
		return result;
	}

	public String getInput(String expression) {

		return inputItem.getAttr(expression);

	}

	public String getInput(String expression, int pos) {

		return inputItem.getAttr(expression, pos);

	}

	public int getInputCount(String expression) {

		return inputItem.getAttrCount(expression);

	}

	public RSBItem getInputItem() {
		return inputItem;
	}

	public RSBItem getMetaItem() {

		return metaItem;

	}

	public RSBItem getOutputItem() {
		return outputItem;
	}

	public String mapPath(String path) {

		if (path == null) {
			return null;
		} else {
			return PathUtil.resolvePath(context, path);
		}

	}

	/**
	 * Sends the output record to the operation captured at construction, then clears every output
	 * attribute, even on failure, so the next item starts empty. When cloneItems is set, the
	 * operation instead receives a new ScriptItem carrying the output's name, prefixes, values
	 * table and children.
	 */
	public void pushItem() {
		try {
			ScriptItem curr_item = outputItem.getRecord();
			if (context.state.cloneItems) {
				ScriptItem clone = new ScriptItem(curr_item.name);
				clone.setDefaultPrefixes(curr_item.getPrefixPath());
				clone.setValuesTable(curr_item.getValues());
				clone.setChildren(curr_item.getChildren());
				curr_item = clone;
			}
			operation.process(context, curr_item);
		} finally {
			clear("*");
		}
	}

	/**
	 * The title and description are cleared again by the pushItem call.
	 */
	public void pushItem(String title, String description) {

		outputItem.setAttr("rss:title", title);
		outputItem.setAttr("rss:description", description);
		pushItem();

	}

	public void setOutput(String expression, String value) {

		outputItem.setAttr(expression, value);

	}

	public void setOutput(String expression, String value, int pos) {
		outputItem.setAttr(expression, value, pos);

	}

	public Object getService(String name) {
		return context.getService(name);
	}

}
