/*
 * Product grid for the surface wizard. displayFilteredProducts maps each painting system id to a
 * product code, remembers which system each code came from and turns the wizard's answers into a
 * path. It then hands the codes to the parent grid. Each row's include button builds a Surface
 * from that state plus the name and the editing id. For the surface to carry them, setName and
 * setEditingSurface must be called before the tap.
 */
package com.norsazo.cooper.project.overview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norsazo.cooper.R;
import com.norsazo.cooper.infrastructure.ProductMappingRepository;
import com.norsazo.cooper.product.ProductGridAdapter;
import com.norsazo.product.Product;
import com.norsazo.product.ProductRepository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * The products of the painting systems that the surface wizard's answers lead to, each with a
 * button that includes it in the specification as the surface being added or edited.
 */
public class SurfaceProductGridAdapter extends ProductGridAdapter {

    /**
     * Receives the surface built for the tapped product; the adapter does not store it.
     */
    public interface SurfaceProductListener {
        void onIncludeInSpecification(Surface surface);
    }

    private final Context context;
    private final SurfaceProductListener listener;
    private final SurfaceItemsRepository surfaceItemsRepository;
    private final ProductMappingRepository productMappingRepository;
    /** product code: the painting system it was found for */
    private final Map<String, String> paintingSystemIds = new HashMap<>();
    /**
     * Set through setName and copied into every surface built; it stays null until set.
     */
    private String name;
    private String path;
    /**
     * Null means a tap builds a new Surface; otherwise the stored surface with this id is updated.
     */
    private Long editingSurfaceId;

    public SurfaceProductGridAdapter(Context context, ProductRepository productRepo, String parentCategory,
                                     SurfaceProductListener listener, SurfaceItemsRepository surfaceItemsRepository,
                                     ProductMappingRepository productMappingRepository) {
        super(context, productRepo, parentCategory);
        this.context = context;
        this.listener = listener;
        this.surfaceItemsRepository = surfaceItemsRepository;
        this.productMappingRepository = productMappingRepository;
    }

    /**
     * paintingSystemIds are the wizard's last answer's products: painting systems, shown as the
     * products they map to; systems without a product are left out.
     */
    public void displayFilteredProducts(List<String> paintingSystemIds,
                                        Queue<SurfaceFilterDialogFragment.QuestionAndAnswer> questionsAndAnswers) {
        // Cleared first, so codes from an earlier filter cannot point at that filter's systems.
        this.paintingSystemIds.clear();
        List<String> productCodes = new ArrayList<>();
        for (String paintingSystemId : paintingSystemIds) {
            String productCode = productMappingRepository.getProductIdForPaintingSystemId(paintingSystemId);
            if (productCode != null) {
                productCodes.add(productCode);
                // When two systems map to one product, the later system wins in the map while the
                // code is listed twice. For example, S1 and S2 both mapping to P give codes [P, P]
                // and P→S2.
                this.paintingSystemIds.put(productCode, paintingSystemId);
            }
        }
        // Worked out once per filter and shared by every surface built until the next call.
        path = SurfacePathSerializer.serialize(questionsAndAnswers);
        displayFilteredProducts(productCodes);
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The stored surface that an inclusion replaces; null to add a new one.
     */
    public void setEditingSurface(Long surfaceId) {
        this.editingSurfaceId = surfaceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.grid_surface_product_item, parent, false);
        }
        // The parent binds the product part into the inner view surface_product, and this row adds
        // the include button around it.
        super.getView(position, convertView.findViewById(R.id.surface_product), parent);
        final Product product = getItem(position);
        // A new listener is set on every bind, so a recycled row's button acts on the product now
        // at this position.
        convertView.findViewById(R.id.include_in_specification_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onIncludeInSpecification(surfaceFor(product));
            }
        });
        return convertView;
    }

    private Surface surfaceFor(Product product) {
        // The stored surface is fetched so that its id and other fields carry over. If the id
        // finds nothing, a new Surface is built instead. In both cases the name, path and painting
        // system are then overwritten.
        Surface surface = editingSurfaceId == null ? null : surfaceItemsRepository.findSurfaceWithId(editingSurfaceId);
        if (surface == null) {
            surface = new Surface();
        }
        surface.setName(name);
        surface.setPath(path);
        // A product whose code is not in the map, for example before any filter has run, gets a
        // null painting system id.
        surface.setPaintingSystemId(paintingSystemIds.get(product.getProductCode()));
        return surface;
    }
}
