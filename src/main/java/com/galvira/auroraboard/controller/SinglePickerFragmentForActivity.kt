/*
 * Shows a list of options for picking one value, optionally narrowed by a search box, and hands
 * the pick back to the hosting activity as its result. newInstance packs a cache key and settings
 * into the arguments. onCreate reads them, loads the options from ViewModelCache and builds
 * filteredOptions, which the adapter indexes by position. Each search edit rebuilds that list and
 * refreshes the adapter. A row tap sends its value and the optional clear item sends null; both
 * set RESULT_OK with the value under "value" and finish the activity.
 */
package com.galvira.auroraboard.controller

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galvira.auroraboard.R
import com.galvira.auroraboard.service.ViewModelCache

/**
 * Id of the clear menu item; onOptionsItemSelected matches it to send a null result.
 */
internal const val MENU_ITEM_CLEAR = 9
/**
 * The only view type the adapter reports; onCreateViewHolder throws for any other.
 */
internal const val HOLDER_OPTION = 7

class SinglePickerFragmentForActivity : Fragment() {
  /**
   * Full option list from the cache; it stays empty if the cache entry is missing or is not an
   * ArrayList.
   */
  private var options = ArrayList<SinglePickerOption>()
  /**
   * The rows on screen: adapter positions index this list, so it must be rebuilt before the
   * adapter is notified.
   */
  private var filteredOptions = ArrayList<SinglePickerOption>()
  private var clearButtonText: String? = null
  private var isSearchable = false
  /**
   * Trimmed search text; while it is empty, every option matches because contains("") is true.
   */
  var searchString = ""
  /**
   * Rows whose value equals this get the checkmark; when it is null, no row is marked, since
   * option values are non-null.
   */
  private var currentValue: String? = null
  internal var adapter: OptionAdapter? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    // Requires creation through newInstance; without the key, onCreate throws at once.
    val optionsUuid = arguments?.getSerializable("optionsUUID")
        as? String ?: throw (
        NullPointerException(
            "SinglePickerFragmentForActivity: onCreate: " +
                "No options UUID in the arguments."
        ))
    this.options = ViewModelCache.getViewModel(optionsUuid) as? ArrayList<SinglePickerOption>
                   ?: ArrayList()
    this.currentValue = arguments?.getSerializable("currentValue") as? String
    this.clearButtonText = arguments?.getSerializable("clearButtonText") as? String
    this.isSearchable = arguments?.getSerializable("isSearchable") as? Boolean ?: false
    // Filters before any view exists, so the adapter has rows on its first layout.
    refilterOptions()
    super.onCreate(savedInstanceState)
    // The clear menu is enabled only when a clear label was passed.
    if (clearButtonText != null) setHasOptionsMenu(true)
  }

  override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
    super.onCreateOptionsMenu(menu, inflater)
    // SHOW_AS_ACTION_ALWAYS keeps the clear item in the toolbar rather than the overflow menu.
    menu
        .add(0, MENU_ITEM_CLEAR, 0, clearButtonText ?: "Clear")
        ?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    // Clear returns null as the picked value and finishes the activity.
    if (item.itemId == MENU_ITEM_CLEAR) sendResult(null)
    return super.onOptionsItemSelected(item)
  }

  override fun onCreateView(
      inflater: LayoutInflater,
      container: ViewGroup?,
      savedInstanceState: Bundle?
  ): View {
    val root = inflater.inflate(R.layout.single_picker_search, container, false)
    if (isSearchable) {
      val text = root.findViewById<EditText>(R.id.search_input)
      // Runs before the watcher is attached, so restoring the text does not trigger a refilter.
      text.setText(searchString)
      text.addTextChangedListener(
          object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable) {
              // Reads the field and trims it, so a query like "  ab " filters as "ab".
              searchString = text.text.toString().trim()
              refilterOptions()
              // Refreshes the whole list, since filtering can add or remove any rows.
              adapter?.notifyDataSetChanged()
            }
          })
      // The Done key hides the keyboard and consumes the action; other actions fall through to
      // default handling.
      text.setOnEditorActionListener { _, actionId, _ ->
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          clearFocusedTextEdit()
          true
        } else false
      }
    } else {
      // Hides the search area when searching is off, so only the list shows.
      root.findViewById<View>(R.id.search_wrapper).visibility = View.GONE
    }
    val linearLayoutManager = LinearLayoutManager(activity)
    val recyclerView = root.findViewById<RecyclerView>(R.id.recycler_view)
    recyclerView.setHasFixedSize(true)
    recyclerView.layoutManager = linearLayoutManager
    // A touch on the list hides the keyboard; returning false lets scrolling and row clicks
    // proceed.
    recyclerView.setOnTouchListener(
        object : View.OnTouchListener {
          override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
            clearFocusedTextEdit()
            return false
          }
        })
    val adapter = OptionAdapter()
    recyclerView.adapter = adapter
    this.linearLayoutManager = linearLayoutManager
    // Kept so clearFocusedTextEdit can reach the view's window token.
    this.recyclerView = recyclerView
    this.adapter = adapter
    return root
  }

  // Data
  private var linearLayoutManager: LinearLayoutManager? = null
  private var recyclerView: RecyclerView? = null

  /**
   * Does nothing before the view exists. It hides the soft keyboard, then moves focus to the list
   * so the search field loses it.
   */
  fun clearFocusedTextEdit() {
    val currentView = recyclerView ?: return
    (currentView
            .context
            .getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
        ?.hideSoftInputFromWindow(currentView.windowToken, 0)
    currentView.requestFocus()
  }

  fun refilterOptions() {
    val search = searchString
    // Case-insensitive substring match: "ab" matches both "Abc" and "Cab".
    filteredOptions = ArrayList(options.filter { it.name.contains(search, ignoreCase = true) })
  }

  private fun sendResult(value: String?) {
    // Does nothing once the fragment is detached from its activity.
    val activity = activity ?: return
    Intent().let { intent ->
      intent.putExtra("value", value)
      activity.setResult(Activity.RESULT_OK, intent)
      activity.finish()
    }
  }

  // Holder

  /** Holds a normal option. */
  private inner class OptionViewHolder(view: View) :
      RecyclerView.ViewHolder(view), View.OnClickListener {
    /**
     * Set by bind; onClick ignores clicks until a row has been bound.
     */
    private var option: SinglePickerOption? = null
    private val label: TextView
    private val right: TextView
    private val checkmark: ImageView

    init {
      label = itemView.findViewById(R.id.label)
      right = itemView.findViewById(R.id.right)
      checkmark = itemView.findViewById(R.id.checkmark)
      // The checkmark is tinted only while the fragment is attached to a context.
      context?.let {
        checkmark.setColorFilter(ContextCompat.getColor(it, R.color.listItemAccessory))
      }
      itemView.setOnClickListener(this)
    }

    fun bind(option: SinglePickerOption) {
      this.option = option
      this.label.text = option.name
      val optionRight = option.right
      if (optionRight != null) {
        this.right.visibility = View.VISIBLE
        this.right.text = optionRight
      } else {
        this.right.visibility = View.GONE
      }
      checkmark.visibility =
          if (option.value == currentValue) View.VISIBLE else View.GONE
    }

    override fun onClick(view: View) {
      val currentOption = option ?: return
      sendResult(currentOption.value)
    }
  }

  // Adapter

  inner class OptionAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemViewType(position: Int): Int {
      return HOLDER_OPTION
    }

    override fun onCreateViewHolder(group: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
      val inflater = LayoutInflater.from(group.context)
      when (viewType) {
        HOLDER_OPTION ->
            return OptionViewHolder(
                inflater.inflate(R.layout.list_item_checkmark, group, false)
            )
        else ->
            throw RuntimeException(
                "OptionAdapter: onCreateViewHolder: Unknown view type $viewType.")
      }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
      when (holder) {
        is OptionViewHolder -> {
          // Indexes the filtered list, not the full one.
          val option = filteredOptions[position]
          holder.bind(option)
        }
        else ->
            throw RuntimeException("OptionAdapter: onBindViewHolder: Unknown type of holder.")
      }
    }

    override fun getItemCount(): Int {
      return filteredOptions.size
    }
  }

  companion object {
    /**
     * Packs the values that onCreate reads back. optionsUUID should key a list of
     * SinglePickerOption already in ViewModelCache, or the picker shows no rows.
     */
    fun newInstance(optionsUUID: String, currentValue: String?, clearButtonText: String?, isSearchable: Boolean): SinglePickerFragmentForActivity {
      val fragment = SinglePickerFragmentForActivity()
      val arguments = Bundle()
      arguments.putSerializable("optionsUUID", optionsUUID)
      arguments.putSerializable("currentValue", currentValue)
      arguments.putSerializable("clearButtonText", clearButtonText)
      arguments.putSerializable("isSearchable", isSearchable)
      fragment.arguments = arguments
      return fragment
    }

  }
}
