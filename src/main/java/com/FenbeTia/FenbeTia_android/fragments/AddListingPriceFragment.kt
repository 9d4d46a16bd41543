package com.FenbeTia.FenbeTia_android.fragments

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.FenbeTia.FenbeTia_android.FenbeTia
import com.FenbeTia.FenbeTia_android.R
import com.FenbeTia.FenbeTia_android.extensionfunctions.launchFragment
import com.rengwuxian.materialedittext.MaterialEditText
import java.text.NumberFormat
import java.util.Locale
import org.jetbrains.anko.onClick

class AddListingPriceFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater!!.inflate(R.layout.fragment_add_listing_price, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view,
            savedInstanceState)

        FenbeTia.tempNewListing // gets the temps new listing entered in the previous tabs
        getView().findViewById<TextView>(R.id.addListingPriceConfirmButton).onClick {
            val price = getView().findViewById<MaterialEditText>(R.id.addListingPrice).text.toString().trim()

            if (price.isNotEmpty()) {
                // Converting the Price to an appropriate fromat by adding a currency symbol
                // using the price string in a double format; one that is no number, such as "." or
                // "1,5", is ignored as an empty one is
                val priceDouble = price.toDoubleOrNull() ?: return@onClick
                // A language-only locale has no country and so no currency, which makes the
                // formatter print the generic ¤ sign that the next line swaps for the euro.
                val nf: NumberFormat = NumberFormat.getCurrencyInstance(Locale("mt"))

                var price = nf.format(priceDouble).replace("¤", "€") // replaces generic currency symbol with euro symbol

                // removeSuffix only strips .00 at the very end, so an input of 12 loses its .00
                // while 12.5 keeps its .50.
                if(price.contains(".00")){ // if price is a whole number remove .00 at the end
                    price = price.removeSuffix(".00")
                }

                // With no temporary listing the price is dropped, yet the preview still launches.
                FenbeTia.tempNewListing?.price = price // uses the EasySells temporary new listing to store the price
                FenbeTia.tempNewListing
                activity.launchFragment(AddListingPreviewFragment()) // launches the next tab

            }
        }


    }


}
