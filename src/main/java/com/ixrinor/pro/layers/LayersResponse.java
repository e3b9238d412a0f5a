package com.ixrinor.pro.layers;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

//класс предназначен для парсинга ответа бэка, содержащего список слоев;
public class LayersResponse {

    /**
     * Holds the backend's "layers" array. Jackson leaves it null when the key is absent.
     */
    @JsonProperty("layers")
    List<LayerModel> layers;

    public List<LayerModel> getLayers() {
        return layers;
    }
}
