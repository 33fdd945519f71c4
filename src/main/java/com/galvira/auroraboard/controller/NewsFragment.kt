/*
 * Shows a news feed in a RecyclerView and opens an article when it is tapped. In onCreate it
 * observes NewsViewModel.state and starts a load. Each state change updates the progress spinner,
 * refreshes the list on LOADED and shows an alert on FAILED. The adapter reads viewModel.news
 * directly for each count and bind, so the list mirrors whatever the view model holds when
 * notified. Taps on climb or circuit links go to in-app screens through navigation, and other
 * links open in an external viewer.
 */
package com.galvira.auroraboard.controller

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.Article
import com.bumptech.glide.Glide

class NewsFragment: Fragment() {
	/**
	 * Scoped to this fragment, so the news survives configuration changes but is not shared with
	 * other fragments.
	 */
	private val viewModel: NewsViewModel by lazy {
		ViewModelProvider(this, NewsViewModel.Factory()).get(NewsViewModel::class.java)
	}

	/**
	 * A row holds its current Article so that a tap can report it back to the fragment.
	 */
	private inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView), View.OnClickListener {
		private var article: Article? = null
		private val imageView: ImageView = itemView.findViewById(R.id.thumbnail)

		init {
			itemView.setOnClickListener(this)
		}

		fun setArticle(article: Article) {
			this.article = article
			// The image is blanked before the Glide request so a recycled row does not show the
			// previous article's thumbnail while the new one loads.
			imageView.setImageResource(android.R.color.transparent)
			Glide.with(this@NewsFragment).
				load(article.image.url).
				into(imageView)
		}

		fun clearArticle() {
			this.article = null
			imageView.setImageResource(android.R.color.transparent)
		}

		override fun onClick(view: View) {
			// After clearArticle the article is null, so a tap on an empty row does nothing.
			this.article?.let {
				this@NewsFragment.onArticleClicked(it)
			}
		}
	}

	private inner class Adapter: RecyclerView.Adapter<ViewHolder>() {
		override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
			val view = layoutInflater.inflate(R.layout.list_item_article, parent, false)
			return ViewHolder(view)
		}

		override fun onBindViewHolder(holder: ViewHolder, position: Int) {
			val news = this@NewsFragment.viewModel.news
			// A null feed or out-of-range position clears the row rather than binding stale data.
			if (news == null || position < 0 || position >= news.articles.size) {
				holder.clearArticle()
				return
			}

			holder.setArticle(news.articles[position])
		}

		override fun getItemCount(): Int {
			val news = this@NewsFragment.viewModel.news
			if (news == null) {
				return 0
			}

			return news.articles.size
		}
	}

	private var spinner: ProgressBar? = null
	private val adapter: Adapter = Adapter()

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// The observer uses the fragment as lifecycle owner, not the view, so it stays registered
		// across view recreation. load only acts while the state is INITIAL, so repeated onCreate
		// calls do not refetch.
		viewModel.state.observe(this, Observer { onStateChanged(it) })
		viewModel.load(this.requireContext())
	}

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {
		val view = inflater.inflate(R.layout.fragment_news, container, false)

		(this.activity as? AppCompatActivity)?.setSupportActionBar(view.findViewById<Toolbar>(R.id.toolbar))

		val recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view)
		recyclerView.layoutManager = LinearLayoutManager(this.requireContext())
		recyclerView.adapter = adapter

		spinner = view.findViewById(R.id.spinner)
		// State can change before the view exists, when spinner is still null, so the spinner is
		// synced from the current state whenever the view is built.
		updateSpinner()

		return view
	}

	private fun updateSpinner() {
		if (viewModel.state.value == NewsViewModel.State.LOADING) {
			spinner?.visibility = View.VISIBLE
		} else {
			spinner?.visibility = View.GONE
		}
	}

	private fun onStateChanged(state: NewsViewModel.State) {
		updateSpinner()

		if (state == NewsViewModel.State.LOADED) {
			// The feed is replaced as a whole, so the full data set is invalidated.
			adapter.notifyDataSetChanged()
		} else if (state == NewsViewModel.State.FAILED) {
			val alertDialog = AlertDialog.Builder(requireContext()).create()
			alertDialog.setTitle("Alert")
			alertDialog.setMessage("Could not load news.")
			// The empty listener only dismisses the dialog.
			alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK") { _, _ -> }
			alertDialog.show()
		}
	}

	private fun onArticleClicked(article: Article) {
		// see if it's an article about an Aurora Board circuit or climb. If so, launch the corresponding UI rather than a browser.
		var matchResult = Regex("^https://[^/]+/climbs/([^/]+)$").find(article.link)
		if (matchResult != null) {
			val args = SimpleClimbFragmentArgs(matchResult.groupValues[1]).toBundle()
			findNavController().navigate(R.id.news_climb_action, args)
			return
		}

		matchResult = Regex("^https://[^/]+/circuits/([^/]+)$").find(article.link)
		if (matchResult != null) {
			val args = CircuitFragmentArgs(matchResult.groupValues[1]).toBundle()
			findNavController().navigate(R.id.news_circuit_action, args)
			return
		}

		// Any link that matches neither pattern is opened with ACTION_VIEW, which the system
		// routes to a handler such as a browser.
		val intent = Intent(Intent.ACTION_VIEW, Uri.parse(article.link))
		startActivity(intent)
	}
}
